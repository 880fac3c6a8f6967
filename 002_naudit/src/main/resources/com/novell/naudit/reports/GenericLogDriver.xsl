<?xml version="1.0" encoding="UTF-8"?>
<!-- Log driver configuration (root @name, description, field/label and field/input[@name, @type]
	with the stored value merged in as input/value) to the form rows of the generic channel page:
	the hidden NAuditDriverName and one input per field, named as the field's input. A label or
	description given as resource[@key] is read from the driver's properties file in the
	requested language through the LogDriverBundle extension; without the extension the key is
	shown. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:bundle="xalan://com.novell.naudit.driver.LogDriverBundle" extension-element-prefixes="bundle">
	<xsl:output method="html"/>
	<xsl:param name="language"/>
	<xsl:template match="/*">
		<bundle:init driver="string(/*/@name)" language="'{$language}'"><xsl:fallback/></bundle:init>
		<tr>
			<td colspan="2"><b><xsl:apply-templates select="description"/></b><input type="hidden" name="NAuditDriverName" value="{@name}"/></td>
		</tr>
		<xsl:for-each select="//field[input]">
			<xsl:variable name="type" select="translate(input/@type, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')"/>
			<tr>
				<td><xsl:apply-templates select="label"/><xsl:if test="not(label)"><xsl:value-of select="input/@name"/></xsl:if></td>
				<td>
					<input name="{input/@name}" value="{input/value}">
						<xsl:attribute name="type">
							<xsl:choose>
								<xsl:when test="$type = 'password' or $type = 'confirmpassword'">password</xsl:when>
								<xsl:when test="$type = ''">text</xsl:when>
								<xsl:otherwise><xsl:value-of select="$type"/></xsl:otherwise>
							</xsl:choose>
						</xsl:attribute>
					</input>
				</td>
			</tr>
		</xsl:for-each>
	</xsl:template>
	<xsl:template match="description | label">
		<xsl:choose>
			<xsl:when test="resource and function-available('bundle:getString')"><xsl:value-of select="bundle:getString(string(resource/@key))"/></xsl:when>
			<xsl:when test="resource"><xsl:value-of select="resource/@key"/></xsl:when>
			<xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
		</xsl:choose>
	</xsl:template>
</xsl:stylesheet>
