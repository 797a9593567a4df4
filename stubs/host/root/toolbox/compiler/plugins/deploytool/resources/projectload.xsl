<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the host deployment plugin's reader of its legacy project files: a legacy file has
     the root element project around the configuration of plugin version 1.0. It becomes a
     deployment-project of that version; the version conversion then brings it to the current one.
     A file of another target gives no result. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>

  <xsl:template match="/">
    <xsl:apply-templates select="project[configuration/@target = 'target.deploy']"/>
  </xsl:template>

  <xsl:template match="project">
    <deployment-project plugin="plugin.deploytool" plugin-version="1.0">
      <xsl:copy-of select="configuration"/>
    </deployment-project>
  </xsl:template>
</xsl:stylesheet>
