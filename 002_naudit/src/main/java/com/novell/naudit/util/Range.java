package com.novell.naudit.util;

import java.util.StringTokenizer;
import java.util.Vector;

public class Range {
    private Vector m_values;
    
    /**
     * Constructs an empty Vector of range values 
     */
    public Range () {
        m_values = new Vector(1,5);
    }
    
    /**
     * Constructs a Vector of range values parsed from a comma-separated list
     */
    public Range (String values) {
        m_values = new Vector(1,5);
        parseValues(values);
    }
    
    /**
     * Returns the range of values in a Vector.
     * @return Vector
     */
    public Vector getValues() {
        return m_values;
    }
    
    /**
     * Parses a string and fill the "m_values" vector attribute with an array of 
     * values generated from a range.
     * 
     * For example, if sets of values are given, like 0-F, 0-E, 0-D...
     * this will start a loop from 0 to F(15) and will fill the vector with a list of values
     * 0,1,2,3,4,5,6,7,8,9,A,B,C,D,E,F
     * 
     * @param values
     */
    private void parseValues(String values) {
        StringTokenizer st = new StringTokenizer(values, ",");
        
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            int dashPos = token.indexOf("-");
            if (dashPos < 0) {
                m_values.add(token);
            } else {
                String begin = token.substring(0, dashPos);
                String end = token.substring(dashPos + 1);
                long lBegin = Long.parseLong(begin, 16);
                long lEnd = Long.parseLong(end, 16);                
                for (long i = lBegin; i <= lEnd; i++) {
                    m_values.add(paddedString(Long.toHexString(i), begin.length(), '0', true));
                }
            }
        }
        
    }
    
    /**
     * Inserts/adds a padding string using a char value at the left/right side of a string.  
     * @param s String value
     * @param size target String length
     * @param c char padding
     * @param paddingLeft true to pad at the left  and false to pad at the right.
     * @return String
     */    
    private String paddedString(String s, int size, char c, boolean paddingLeft) {
       StringBuffer str = new StringBuffer(s);
       int strLength = str.length();
       if (size > 0 && size > strLength) {
           for (int i = 0; i <= size; i++) {
               if (paddingLeft) {
                   if (i < (size - strLength)) {
                       str.insert(0, c);
                   }
               } else {
                   if (i > strLength) {
                        str.append(c);                        
                   }
               }
           }
       }
       return str.toString().toUpperCase();
    }    
}
