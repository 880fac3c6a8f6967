<?xml version="1.0" encoding="UTF-8"?>
<!-- Monitor status XML (NAMonitor/client[@ip]/instrumentation[@id]/event[@id, @severity, @count,
	@timestamp], with the pending NAMonitor/update merged in by SystemStats) to a table of the
	clients, their applications and events. Values are left in the markers SystemStats replaces:
	IP[], APP[], EVENT[], SEVERITY[], TS[], DecToHex[], NUM_FORM[]NUM_FORM. Form fields: client
	(radio) and clientIDs, appID (radio) and app, event. Pending updates are marked with their
	action; the client, appID and eventID of the request are marked with pendingReset. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:param name="eventID"/>
	<xsl:param name="appID"/>
	<xsl:param name="client"/>
	<xsl:param name="pendingReset"/>
	<xsl:template match="/">
		<table width="100%">
			<xsl:for-each select="NAMonitor/client">
				<xsl:variable name="update" select="/NAMonitor/update/client[@ip = current()/@ip]"/>
				<tr>
					<td><input type="radio" name="client" value="{@ip}"/><input type="checkbox" name="clientIDs" value="{@ip}"/></td>
					<td colspan="5">
						<b>IP[<xsl:value-of select="@ip"/>]</b>&#160;<xsl:value-of select="description"/>
						<xsl:if test="$update/description">&#160;<i><xsl:value-of select="$update/description"/></i></xsl:if>
						&#160;TS[<xsl:value-of select="@timestamp"/>]
						<xsl:call-template name="pending">
							<xsl:with-param name="action" select="$update/@action"/>
							<xsl:with-param name="requested" select="$client = @ip and not($appID) and not($eventID)"/>
						</xsl:call-template>
					</td>
				</tr>
				<xsl:for-each select="instrumentation">
					<xsl:variable name="app" select="$update/instrumentation[@id = current()/@id]"/>
					<tr>
						<td></td>
						<td><input type="radio" name="appID" value="{@id}"/><input type="checkbox" name="app" value="{@id}"/></td>
						<td colspan="4">
							APP[<xsl:value-of select="@id"/>] (DecToHex[<xsl:value-of select="@id"/>])
							<xsl:call-template name="pending">
								<xsl:with-param name="action" select="$app/@action"/>
								<xsl:with-param name="requested" select="$appID = @id and (not($client) or $client = ../@ip) and not($eventID)"/>
							</xsl:call-template>
						</td>
					</tr>
					<xsl:for-each select="event">
						<tr>
							<td></td>
							<td></td>
							<td><input type="checkbox" name="event" value="{@id}"/>EVENT[<xsl:value-of select="@id"/>]</td>
							<td>SEVERITY[<xsl:value-of select="@severity"/>]</td>
							<td align="right">NUM_FORM[<xsl:value-of select="@count"/>]NUM_FORM</td>
							<td>
								TS[<xsl:value-of select="@timestamp"/>]
								<xsl:call-template name="pending">
									<xsl:with-param name="action" select="$app/event[@id = current()/@id]/@action"/>
									<xsl:with-param name="requested" select="$eventID = @id and (not($appID) or $appID = ../@id) and (not($client) or $client = ../../@ip)"/>
								</xsl:call-template>
							</td>
						</tr>
					</xsl:for-each>
				</xsl:for-each>
			</xsl:for-each>
		</table>
	</xsl:template>
	<xsl:template name="pending">
		<xsl:param name="action"/>
		<xsl:param name="requested"/>
		<xsl:if test="$action">&#160;<i><xsl:value-of select="$action"/></i></xsl:if>
		<xsl:if test="$requested">&#160;<i><xsl:value-of select="$pendingReset"/></i></xsl:if>
	</xsl:template>
</xsl:stylesheet>
