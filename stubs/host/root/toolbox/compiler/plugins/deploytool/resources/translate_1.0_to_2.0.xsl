<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the host deployment plugin's project conversion from plugin version 1.0 to 2.0:
     version 1.0 named the application name setting param.name; 2.0 names it param.appname. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="/deployment-project">
    <xsl:copy>
      <xsl:apply-templates select="@*"/>
      <xsl:attribute name="plugin-version">2.0</xsl:attribute>
      <xsl:apply-templates select="node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="param.name">
    <param.appname>
      <xsl:apply-templates select="@*|node()"/>
    </param.appname>
  </xsl:template>
</xsl:stylesheet>
