/*
 * Immutable pair of summary text and optional detailed HTML; a null summary gives no balloon, and
 * null HTML gives no details button.
 */
package com.mathworks.project.impl.settingsui;

public final class DetailedToolTipData
{
    private final String fSummaryText;
    private final String fDetailedHtml;

    public DetailedToolTipData(String summaryText, String detailedHtml)
    {
        fSummaryText = summaryText;
        fDetailedHtml = detailedHtml;
    }

    public String getSummaryText()
    {
        return fSummaryText;
    }

    public String getDetailedHtml()
    {
        return fDetailedHtml;
    }
}
