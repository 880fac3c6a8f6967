<?xml version="1.0" encoding="UTF-8"?>
<!-- Monitor status XML (NAMonitor/server with events, monitors and memory counters and the uptime
	in seconds) to a table of the server's counters under the 16 translated labels. Numbers are left
	as NUM_FORM[n]NUM_FORM and the uptime as TS[s]TS for Stats to format. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:param name="events"/>
	<xsl:param name="received"/>
	<xsl:param name="persec"/>
	<xsl:param name="queued"/>
	<xsl:param name="stored"/>
	<xsl:param name="notified"/>
	<xsl:param name="monitors"/>
	<xsl:param name="counters"/>
	<xsl:param name="connections"/>
	<xsl:param name="drivers"/>
	<xsl:param name="channels"/>
	<xsl:param name="memory"/>
	<xsl:param name="allocated"/>
	<xsl:param name="blocks"/>
	<xsl:param name="allowed"/>
	<xsl:param name="uptime"/>
	<xsl:template match="/">
		<xsl:for-each select="NAMonitor/server">
			<table width="100%">
				<tr><td colspan="2"><b><xsl:value-of select="$events"/></b></td></tr>
				<xsl:call-template name="row"><xsl:with-param name="label" select="$received"/><xsl:with-param name="value" select="events/@received"/></xsl:call-template>
				<xsl:call-template name="row"><xsl:with-param name="label" select="$persec"/><xsl:with-param name="value" select="events/@persec"/></xsl:call-template>
				<xsl:call-template name="row"><xsl:with-param name="label" select="$queued"/><xsl:with-param name="value" select="events/@queued"/></xsl:call-template>
				<xsl:call-template name="row"><xsl:with-param name="label" select="$stored"/><xsl:with-param name="value" select="events/@stored"/></xsl:call-template>
				<xsl:call-template name="row"><xsl:with-param name="label" select="$notified"/><xsl:with-param name="value" select="events/@notified"/></xsl:call-template>
				<tr><td colspan="2"><b><xsl:value-of select="$monitors"/></b></td></tr>
				<xsl:call-template name="row"><xsl:with-param name="label" select="$counters"/><xsl:with-param name="value" select="monitors/@counters"/></xsl:call-template>
				<xsl:call-template name="row"><xsl:with-param name="label" select="$connections"/><xsl:with-param name="value" select="monitors/@connections"/></xsl:call-template>
				<xsl:call-template name="row"><xsl:with-param name="label" select="$drivers"/><xsl:with-param name="value" select="monitors/@drivers"/></xsl:call-template>
				<xsl:call-template name="row"><xsl:with-param name="label" select="$channels"/><xsl:with-param name="value" select="monitors/@channels"/></xsl:call-template>
				<tr><td colspan="2"><b><xsl:value-of select="$memory"/></b></td></tr>
				<xsl:call-template name="row"><xsl:with-param name="label" select="$allocated"/><xsl:with-param name="value" select="memory/@allocated"/></xsl:call-template>
				<xsl:call-template name="row"><xsl:with-param name="label" select="$blocks"/><xsl:with-param name="value" select="memory/@blocks"/></xsl:call-template>
				<xsl:call-template name="row"><xsl:with-param name="label" select="$allowed"/><xsl:with-param name="value" select="memory/@allowed"/></xsl:call-template>
				<tr><td><b><xsl:value-of select="$uptime"/></b></td><td>TS[<xsl:value-of select="@uptime"/>]TS</td></tr>
			</table>
		</xsl:for-each>
	</xsl:template>
	<xsl:template name="row">
		<xsl:param name="label"/>
		<xsl:param name="value"/>
		<tr><td><xsl:value-of select="$label"/></td><td align="right">NUM_FORM[<xsl:value-of select="$value"/>]NUM_FORM</td></tr>
	</xsl:template>
</xsl:stylesheet>
