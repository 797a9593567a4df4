/*
 * Converts a millisecond count into whole minutes and leftover seconds and formats them as text,
 * dropping the minutes part when it is zero.
 */
package com.mathworks.project.impl.util;

public class TimeUtils
{
    public static final long HOURS_TO_MS = 60*60*1000;
    public static final long MINUTES_TO_MS = 60*1000;
    public static final long SECONDS_TO_MS = 1000;
    
    public static String millisecondsToDisplayableMinutesAndSeconds(long milliseconds)
    {
        long[] viewableMinutesAndSeconds = convertMillisecondsToMinutesAndSeconds(milliseconds);
        return ReadableDataToMinutesAndSeconds(viewableMinutesAndSeconds);
    }
    
    /**
     * Expects an array of at least two elements, with minutes at index 0 and seconds at index 1,
     * as returned by convertMillisecondsToMinutesAndSeconds.
     */
    public static String ReadableDataToMinutesAndSeconds(long[] readableMinutesAndSeconds)
    {
        long viewableMinutes = readableMinutesAndSeconds[0];
        long viewableSeconds = readableMinutesAndSeconds[1];
        String viewableTime = viewableSeconds+" seconds";
        // With zero minutes only the seconds are shown, so 59999 ms reads "59 seconds" and 125000
        // ms reads "2 minutes and 5 seconds".
        if(viewableMinutes > 0){
            viewableTime = viewableMinutes+" minutes and "+viewableTime;
        }
        return viewableTime;
    }
    
    public static long[] convertMillisecondsToMinutesAndSeconds(long milliseconds)
    {
        // Sub-second remainders are truncated: 125999 ms gives 2 minutes, then (125999 - 120000) /
        // 1000 = 5 seconds.
        long minutes = milliseconds/60000;
        long secondsLeft = (milliseconds-minutes*60000)/1000;
        return new long[]{minutes,secondsLeft};
    }

}
