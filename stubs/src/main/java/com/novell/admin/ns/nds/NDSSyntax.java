// Stand-in for the portal host's API: the directory's attribute syntax.
package com.novell.admin.ns.nds;

import com.novell.admin.ns.Syntax;

public class NDSSyntax extends Syntax
{
}
