<?xml version="1.0" encoding="UTF-8"?>
<!-- Stored configuration plus the logging schema list to the form rows of the event eventId, with
	the fields that eventAction=update reads (origEventId, _eventId ... _schema). The schema text
	comes backslash-escaped from NAuditLscHandler and is shown unescaped. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:param name="eventId"/>
	<xsl:template match="/">
		<xsl:for-each select="NAuditUserConfiguration/LoggingSchemaList/LoggingSchema/Event[@eventID = $eventId][1]">
			<tr><td>Event ID</td><td><input type="text" name="_eventId" value="{@eventID}"/><input type="hidden" name="origEventId" value="{@eventID}"/></td></tr>
			<xsl:call-template name="field"><xsl:with-param name="label" select="'Description'"/><xsl:with-param name="name" select="'_description'"/><xsl:with-param name="value" select="@description"/></xsl:call-template>
			<xsl:call-template name="field"><xsl:with-param name="label" select="'Originator'"/><xsl:with-param name="name" select="'_originator'"/><xsl:with-param name="value" select="@originatorFieldDescriptor"/></xsl:call-template>
			<xsl:call-template name="field"><xsl:with-param name="label" select="'Target'"/><xsl:with-param name="name" select="'_target'"/><xsl:with-param name="value" select="@targetFieldDescriptor"/></xsl:call-template>
			<xsl:call-template name="field"><xsl:with-param name="label" select="'Subtarget'"/><xsl:with-param name="name" select="'_subTarget'"/><xsl:with-param name="value" select="@subTargetFieldDescriptor"/></xsl:call-template>
			<xsl:call-template name="field"><xsl:with-param name="label" select="'Text 1'"/><xsl:with-param name="name" select="'_text1'"/><xsl:with-param name="value" select="@text1FieldDescriptor"/></xsl:call-template>
			<xsl:call-template name="field"><xsl:with-param name="label" select="'Text 2'"/><xsl:with-param name="name" select="'_text2'"/><xsl:with-param name="value" select="@text2FieldDescriptor"/></xsl:call-template>
			<xsl:call-template name="field"><xsl:with-param name="label" select="'Text 3'"/><xsl:with-param name="name" select="'_text3'"/><xsl:with-param name="value" select="@text3FieldDescriptor"/></xsl:call-template>
			<xsl:call-template name="field"><xsl:with-param name="label" select="'Value 1'"/><xsl:with-param name="name" select="'_value1'"/><xsl:with-param name="value" select="@value1FieldDescriptor"/><xsl:with-param name="syntax" select="@value1Syntax"/></xsl:call-template>
			<xsl:call-template name="field"><xsl:with-param name="label" select="'Value 2'"/><xsl:with-param name="name" select="'_value2'"/><xsl:with-param name="value" select="@value2FieldDescriptor"/><xsl:with-param name="syntax" select="@value2Syntax"/></xsl:call-template>
			<xsl:call-template name="field"><xsl:with-param name="label" select="'Value 3'"/><xsl:with-param name="name" select="'_value3'"/><xsl:with-param name="value" select="@value3FieldDescriptor"/><xsl:with-param name="syntax" select="@value3Syntax"/></xsl:call-template>
			<xsl:call-template name="field"><xsl:with-param name="label" select="'Group'"/><xsl:with-param name="name" select="'_group'"/><xsl:with-param name="value" select="@groupFieldDescriptor"/><xsl:with-param name="syntax" select="@groupSyntax"/></xsl:call-template>
			<xsl:call-template name="field"><xsl:with-param name="label" select="'Data'"/><xsl:with-param name="name" select="'_data'"/><xsl:with-param name="value" select="@dataFieldDescriptor"/><xsl:with-param name="syntax" select="@dataSyntax"/></xsl:call-template>
			<tr>
				<td>Schema</td>
				<td><textarea name="_schema" rows="3" cols="60"><xsl:call-template name="unescape"><xsl:with-param name="text" select="Translation"/></xsl:call-template></textarea></td>
			</tr>
			<tr><td></td><td><xsl:call-template name="unescape"><xsl:with-param name="text" select="TransVar"/><xsl:with-param name="markup" select="true()"/></xsl:call-template></td></tr>
		</xsl:for-each>
	</xsl:template>
	<!-- A text input; with a syntax, a second input named after the field plus "syntax". -->
	<xsl:template name="field">
		<xsl:param name="label"/>
		<xsl:param name="name"/>
		<xsl:param name="value"/>
		<xsl:param name="syntax" select="/.."/>
		<tr>
			<td><xsl:value-of select="$label"/></td>
			<td>
				<input type="text" name="{$name}" value="{$value}"/>
				<xsl:if test="$syntax"><input type="text" name="{$name}syntax" size="2" value="{$syntax}"/></xsl:if>
			</td>
		</tr>
	</xsl:template>
	<!-- Drops the backslash put before ', " and \; markup keeps the &lt;variable&gt; names of TransVar as written. -->
	<xsl:template name="unescape">
		<xsl:param name="text"/>
		<xsl:param name="markup" select="false()"/>
		<xsl:variable name="part">
			<xsl:choose>
				<xsl:when test="contains($text, '\')"><xsl:value-of select="substring-before($text, '\')"/></xsl:when>
				<xsl:otherwise><xsl:value-of select="$text"/></xsl:otherwise>
			</xsl:choose>
		</xsl:variable>
		<xsl:choose>
			<xsl:when test="$markup"><xsl:value-of select="$part" disable-output-escaping="yes"/></xsl:when>
			<xsl:otherwise><xsl:value-of select="$part"/></xsl:otherwise>
		</xsl:choose>
		<xsl:if test="contains($text, '\')">
			<xsl:value-of select="substring(substring-after($text, '\'), 1, 1)"/>
			<xsl:call-template name="unescape">
				<xsl:with-param name="text" select="substring(substring-after($text, '\'), 2)"/>
				<xsl:with-param name="markup" select="$markup"/>
			</xsl:call-template>
		</xsl:if>
	</xsl:template>
</xsl:stylesheet>
