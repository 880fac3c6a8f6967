/*
 * Holds query rows in memory and hands them out through a cursor, reading fields by 1-based column
 * number or by case-insensitive column name. Each constructor builds the lower-cased
 * name-to-position map from the metadata or copies it from another instance, and the reading
 * constructors copy all rows, or up to a limit, from a ResultSet into a Vector of row Vectors.
 * Every row built here starts with a filler entry at index 0 so the 1-based positions index the
 * row directly; a column named data is kept as a ByteBuffer, VARCHAR columns are decoded from
 * UTF-8 bytes and the rest come from getString. After construction next() must run before any
 * getter, while setResult instead leaves the cursor on its single row; reset() rewinds and
 * remove() drops the current row.
 */
package com.novell.naudit.util;

import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

public class ResultData {
	/**
	 * Number of columns in the metadata at construction; setResult loops over this many columns,
	 * so the result set it reads must have at least as many.
	 */
	private int columnCount;
	/**
	 * Index into data of the current row; -1 means before the first row, so every getter needs a
	 * successful next() first, because data.get(-1) throws.
	 */
	private int position;
    /**
     * Rows as Vectors whose element 0 is a filler and whose element i holds column i.
     */
    private Vector data;
    
    /** Maps the lower-cased column names to their 1-based column positions */
    public Hashtable columnPosition;
    
    /**
     * This constructor handles creating an instance of ResultData but without
     * the Vector of rows. The Vector will be set with a call to setResult().
     */
    public ResultData(ResultSetMetaData rsmd)
        throws Exception {
    	position = -1;
        data = new Vector();

        // set the column position
        columnPosition = new Hashtable(rsmd.getColumnCount());
        columnCount = rsmd.getColumnCount();
        for (int i = 1; i <= columnCount; i++) {
            // Keys are lower-cased so the name lookups, which lower-case their argument, match
            // whatever case the database reports; a repeated column name keeps the later position.
            this.columnPosition.put(rsmd.getColumnName(i).toLowerCase(), new Integer(i));
        }
    }
    
    /**
     * This constructor creates a blank ResultData instance
     * but with the already setup columnPosition Hashtable
     */
    public ResultData(ResultData rd) {
    	position = -1;
    	data = new Vector();
    	// The entries are copied into this object's own table, so later changes to either map do
    	// not affect the other.
    	columnPosition = new Hashtable(rd.columnPosition.size());
    	columnPosition.putAll(rd.columnPosition);
    	columnCount = rd.columnCount;
    }

    

    /**
     * Reads every remaining row of rs, leaving rs after its last row.
     */
    public ResultData(ResultSet rs, ResultSetMetaData rsmd)
        throws Exception {
    	 position = -1;
         data = new Vector();

        // set the column position
        columnPosition = new Hashtable(rsmd.getColumnCount());
        columnCount = rsmd.getColumnCount();
        for (int i = 1; i <= columnCount; i++) {
            this.columnPosition.put(rsmd.getColumnName(i).toLowerCase(), new Integer(i));
        }
        
        try {
            while (rs.next()) {
                Vector rd = new Vector();
                // Filler at index 0 so that JDBC column i lands at row index i, matching the
                // positions stored in columnPosition.
                rd.add(new String("placeholder"));
                for (int i = 0; i < rsmd.getColumnCount(); i++) {
                    // The column named data, in any case, is kept as raw bytes wrapped in a
                    // ByteBuffer sized to the value, and SQL NULL stays null.
                    if (rsmd.getColumnName(i + 1).equalsIgnoreCase("data")) {
                    	byte[] value = rs.getBytes(i+1);
                    	if (value != null) {
                    		ByteBuffer bbuffer = ByteBuffer.allocate(value.length);
                    		bbuffer.put(value);
                    		rd.add(bbuffer);
                    	} else {
                    		rd.add(null);
                    	}
                    } else {
                        
                        // VARCHAR values are fetched as bytes and decoded as UTF-8 rather than
                        // read through getString; a NULL stays null.
                        if (rsmd.getColumnType(i+1) == Types.VARCHAR) {
                            // read the raw bytes and decode them as UTF-8
                            byte[] utf8_bytes = rs.getBytes(i+1);
                            if (utf8_bytes != null) {
                                rd.add(new String(utf8_bytes, "UTF-8"));
                            }
                            else {
                                rd.add(null);
                            }
                        }
                        else {
                            rd.add(rs.getString(i + 1));  
                        }
                        
                        
                    }
                }
                data.add(rd);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // The exception is logged and rethrown, so a failure partway through the read leaves
            // the caller with no object.
            throw e;
        }
    }

    /**
     * This constructor creates a ResultData with rows up to a
     * selected result limit.
     *
     * The limit restricts the number of rows that can be placed into
     * the result.
     */
    public ResultData(ResultSet rs, ResultSetMetaData rsmd, int resultLimit)
        throws Exception {
        int count=0;

    	position = -1;
        data = new Vector();

        // set the column position
        columnPosition = new Hashtable(rsmd.getColumnCount());
        columnCount = rsmd.getColumnCount();
        for (int i = 1; i <= columnCount; i++) {
            this.columnPosition.put(rsmd.getColumnName(i).toLowerCase(), new Integer(i));
        }

        try {
            // rs.next() runs before the limit test and count++ compares the old value: with
            // resultLimit 2, rows read at count 0 and 1 are kept, then the third next() succeeds
            // but 2 < 2 ends the loop, so rs has already moved onto a row that is not stored. A
            // limit of 0 or less keeps no rows.
            while (rs.next() && count++ < resultLimit) {
                Vector rd = new Vector();
                rd.add(new String("placeholder"));
                for (int i = 0; i < rsmd.getColumnCount(); i++) {
                    if (rsmd.getColumnName(i + 1).equalsIgnoreCase("data")) {
                    	byte[] value = rs.getBytes(i+1);
                    	if (value != null) {
                    		ByteBuffer bbuffer = ByteBuffer.allocate(value.length);
                    		bbuffer.put(value);
                    		rd.add(bbuffer);
                    	} else {
                    		rd.add(null);
                    	}
                    } else {
                        
                        if (rsmd.getColumnType(i+1) == Types.VARCHAR) {
                            // read the raw bytes and decode them as UTF-8
                            byte[] utf8_bytes = rs.getBytes(i+1);
                            if (utf8_bytes != null) {
                                rd.add(new String(utf8_bytes, "UTF-8"));
                            }
                            else {
                                rd.add(null);
                            }
                        }
                        else {
                            rd.add(rs.getString(i + 1));  
                        }
                        
                        
                    }
                }
                data.add(rd);
            }

        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
    }

    
    /**
     * Replaces all rows with just the current row of rs, which the caller must already have
     * positioned, and leaves the cursor on it so getters work without next(); next() then returns
     * false since there is no second row.
     */
    public void setResult(ResultSet rs, ResultSetMetaData rsmd)
        throws Exception {
    	 position = 0;
         data = new Vector();
        
        try {
            Vector rd = new Vector();
            rd.add(new String("placeholder"));
            for (int i = 0; i < columnCount; i++) {
                if (rsmd.getColumnName(i + 1).equalsIgnoreCase("data")) {
                	byte[] value = rs.getBytes(i+1);
                	if (value != null) {
                		ByteBuffer bbuffer = ByteBuffer.allocate(value.length);
                		bbuffer.put(value);
                		rd.add(bbuffer);
                	} else {
                		rd.add(null);
                	}
                } else {
                    
                    if (rsmd.getColumnType(i+1) == Types.VARCHAR) {
                        // read the raw bytes and decode them as UTF-8
                        byte[] utf8_bytes = rs.getBytes(i+1);
                        if (utf8_bytes != null) {
                            rd.add(new String(utf8_bytes, "UTF-8"));
                        }
                        else {
                            rd.add(null);
                        }
                    }
                    else {
                        rd.add(rs.getString(i + 1)); // i18n_chk_ignore
                    }
                    
                    
                }
            }
            data.add(rd);
        
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Return the Vector holding the values of the current row
     */
    public Vector getResultVector () throws Exception {
        return (Vector)data.get(position);
    }
    
    /**
     * Return a Vector filled with the values of the current row of the result set
     */
    public Vector getResultVector(ResultSet result) throws Exception {
        if (result == null)
            return null;
        
        // Builds a row in the same layout from the current row of result without storing it or
        // moving the cursor; the column count comes from this object's name map, not from result's
        // metadata.
        int columnCount = columnPosition.size();
        ResultSetMetaData rsmd = result.getMetaData();
        Vector rd = new Vector();
        rd.add(new String("placeholder"));
        for (int i = 1; i <= columnCount; i++){
            if (rsmd.getColumnName(i).equalsIgnoreCase("data")) {
                byte[] value = result.getBytes(i);
                if (value != null) {
                    ByteBuffer bbuffer = ByteBuffer.allocate(value.length);
                    bbuffer.put(value);
                    rd.add(bbuffer);
                } else {
                    rd.add(null);
                }
            } else if(rsmd.getColumnName(i).equalsIgnoreCase("originator") || // i18n_chk_ignore
                    rsmd.getColumnName(i).equalsIgnoreCase("target") || // i18n_chk_ignore
                    rsmd.getColumnName(i).equalsIgnoreCase("subtarget") || // i18n_chk_ignore
                    rsmd.getColumnName(i).equalsIgnoreCase("text1") || // i18n_chk_ignore
                    rsmd.getColumnName(i).equalsIgnoreCase("text2") || // i18n_chk_ignore
                    rsmd.getColumnName(i).equalsIgnoreCase("text3")) { // i18n_chk_ignore
                
                // Here UTF-8 decoding is chosen by column name (originator, target, subtarget,
                // text1 to text3) rather than by VARCHAR type as in the constructors; other
                // non-data columns come from getString.
                byte[] value = result.getBytes(i);
                if (value != null) {
                    rd.add(new String(value, "UTF-8"));
                } else {
                    rd.add(null);
                }
                
            } else {
                rd.add(result.getString(i));
            } 
        }// ..end of for loop.      
        return rd;
    }
    
    /**
     * The row is stored as given and must follow the layout above, filler first, for the getters
     * to find its columns.
     */
    public void addRow(Vector row) {
    	data.add(row);
    }
    
    public boolean next() {
    	// Advances only while another row exists: with 3 rows, position goes from -1 to 0, 1 and
    	// 2, and the fourth call returns false, leaving position at 2; with no rows it returns
    	// false at once.
    	if (position + 1 < data.size() && data.size() > 0) {
    		position++;
    		return true;
    	}
    	return false;
    }
    
    /**
     * Column is the 1-based column number, since index 0 of the row is the filler; the cast throws
     * ClassCastException on a data column, which holds a ByteBuffer.
     */
    public String getField(int column) {
        Vector row = (Vector)data.get(position);
        return (String)row.get(column);
    }
    
    public int getInt(int column) {
        Vector row = (Vector)data.get(position);
        String value = (String)row.get(column);
        try {
            // A value that is not an integer, including a NULL column since Integer.parseInt(null)
            // throws NumberFormatException, yields -1, which cannot be told apart from a stored
            // -1.
            return Integer.parseInt(value);
        } catch(NumberFormatException nfe) {
            nfe.printStackTrace();
            return -1;
        }
    }
    
    public String getField(String columnName) {
        Vector row = (Vector)data.get(position);
        // The name is lower-cased to match the map keys; an unknown name gives a null Integer and
        // so a NullPointerException.
        return (String)row.get(((Integer)columnPosition.get(columnName.toLowerCase())).intValue());
    }
    
    public int getInt(String columnName) {
        Vector row = (Vector)data.get(position);
        String value = ((String)row.get(((Integer)columnPosition.get(columnName.toLowerCase())).intValue()));
        try {
            return Integer.parseInt(value);
        } catch(NumberFormatException nfe) {
            nfe.printStackTrace();
            return -1;
        }
    }
    
    /**
     * Same rules as getInt: non-numeric or NULL values give -1.
     */
    public long getLong(int column) {
        Vector row = (Vector)data.get(position);
        String value = (String)row.get(column);
        try {
            return Long.parseLong(value);
        } catch(NumberFormatException nfe) {
            nfe.printStackTrace();
            return -1;
        }
    }
    
    public String getString(int column) {
        Vector row = (Vector)data.get(position);
        return (String)row.get(column);
    }
    
    public String getString(String columnName) {
        Vector row = (Vector)data.get(position);
        return ((String)row.get(((Integer)columnPosition.get(columnName.toLowerCase())).intValue()));
    }
    
    public byte[] getBytes(String columnName) {
    	// Resolves the name to its position as getField does, then reads that column.
    	return getBytes(((Integer)columnPosition.get(columnName.toLowerCase())).intValue());
    }
    
    public byte[] getBytes(int column) {
    	Vector row = (Vector)data.get(position);
    	Object rowObject = row.get(column);
    	if (rowObject == null) {
    		return null;
    	}
    	// Returns the buffer's backing array, which was allocated at exactly the value's length,
    	// so it holds just the stored bytes and writes to it change the stored row.
    	return ((ByteBuffer)rowObject).array();
    }
 
    public byte[] getStringBytes(String columnName) throws Exception {
        return getStringBytes(((Integer)columnPosition.get(columnName.toLowerCase())).intValue());
    }
    
    public byte[] getStringBytes(int column) throws Exception {
        Vector row = (Vector)data.get(position);
        Object rowObject = row.get(column);
        if (rowObject == null) {
            return null;
        }
        // Re-encodes a stored String as UTF-8, the reverse of the decoding applied when the row
        // was read.
        return ((String)rowObject).getBytes("UTF-8");
    }
    
    public Vector getRowData() {
    	// Vector.clone is shallow: the caller gets its own list but shares the value objects,
    	// including any ByteBuffer.
    	return (Vector)((Vector)data.get(position)).clone();
    }

    /**
     * Returns -1 before the first next() and after reset().
     */
    public int getRow() {
    	return position;
    }
    
    public int getSize() {
    	return data.size();
    }
    
    /**
     * Rewinds to before the first row so the following next() lands on row 0; the rows are kept.
     */
    public void reset() {
    	position = -1;
    }

    public boolean hasNext() {
        if(data == null)
            return false;
        // True while a row exists after the current one: with 3 rows it is true at positions -1, 0
        // and 1.
        return position < data.size() - 1;
    }
    
    public void remove () {
        // Removes the current row and steps the cursor back so the following next() lands on the
        // row that slid into its place: at position 2, row 3 becomes row 2, position becomes 1,
        // and next() returns to 2. Needs a current row, since removing at -1 throws.
        data.remove(position--);
    }
}
