<?xml version="1.0" encoding="UTF-8"?>
<!-- Stored configuration to the form rows of the verification query named qName, with the fields that the
	edit action reads (_name, _query, oldName); the certificate is passed to the page apart. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:param name="qName"/>
	<xsl:template match="/">
		<xsl:for-each select="NAuditUserConfiguration/VerificationQueryList/Query[@name = $qName][1]">
			<tr><td>Name</td><td><input type="text" name="_name" value="{@name}"/><input type="hidden" name="oldName" value="{@name}"/></td></tr>
			<tr><td>SQL statement</td><td><textarea name="_query" rows="5" cols="60"><xsl:value-of select="SQLStatement"/></textarea></td></tr>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
