<?xml version="1.0" encoding="UTF-8"?>
<!-- Stored configuration to the text "resultLimit;dateTimeFormat" (empty values when there are no Options). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text"/>
	<xsl:template match="/">
		<xsl:value-of select="NAuditUserConfiguration/Options/@resultLimit"/>
		<xsl:text>;</xsl:text>
		<xsl:value-of select="NAuditUserConfiguration/Options/@dateTimeFormat"/>
	</xsl:template>
</xsl:stylesheet>
