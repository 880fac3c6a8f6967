<?xml version="1.0" encoding="UTF-8"?>
<!-- Stored configuration to the form rows of the database named dbName, with the fields that the
	database edit actions read (dbName, jdbc, host, table, username, password, store, oldName). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:param name="dbName"/>
	<xsl:template match="/">
		<xsl:for-each select="NAuditUserConfiguration/DatabaseList/Database[@name = $dbName][1]">
			<tr><td>Name</td><td><input type="text" name="dbName" value="{@name}"/><input type="hidden" name="oldName" value="{@name}"/></td></tr>
			<tr><td>JDBC class</td><td><input type="text" name="jdbc" value="{@JDBCClass}"/></td></tr>
			<tr><td>JDBC URL</td><td><input type="text" name="host" value="{@host}"/></td></tr>
			<tr><td>Table</td><td><input type="text" name="table" value="{@table}"/></td></tr>
			<tr><td>User</td><td><input type="text" name="username" value="{@user}"/></td></tr>
			<tr><td>Password</td><td><input type="password" name="password" value="{@password}"/></td></tr>
			<tr>
				<td>Store password</td>
				<td>
					<select name="store">
						<option value="true"><xsl:if test="translate(@storePassword, 'TRUE', 'true') = 'true'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>true</option>
						<option value="false"><xsl:if test="translate(@storePassword, 'TRUE', 'true') != 'true'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>false</option>
					</select>
				</td>
			</tr>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
