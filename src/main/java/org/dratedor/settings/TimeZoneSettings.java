/*
 * A settings panel for overriding the system time zone and its daylight-saving rule. The UTC
 * offset is stored in systemSettings as a signed millisecond value; this panel shows it as hour
 * and minute fields plus east and west radios. Each setter rebuilds the offset from the new part
 * and the other parts as currently stored. The DST start and end rules are chosen from week, day
 * and month lists, stored as indexes, while the start and end times are integers written as HHMM.
 * The override checkbox enables the offset items and the DST checkbox, and the DST detail items
 * are enabled only when both are ticked.
 */
package org.dratedor.settings;

import java.beans.PropertyVetoException;

public class TimeZoneSettings extends SettingsPanel{
    /**
     * Each item is assigned in initPanel; the caption items among them only label rows and are
     * enabled together with their inputs.
     */
    private SettingItem timeZoneOverride;
    private SettingItem timeZoneOffset;
    private SettingItem timeZoneHours;
    private SettingItem timeZoneMinutes;
    private SettingItem eastOfUTC;
    private SettingItem westOfUTC;
    private SettingItem timeZoneDSTStarts;
    private SettingItem timeZoneDSTStartsIn;
    private SettingItem timeZoneDSTStartsAt;
    private SettingItem timeZoneDSTEnds;
    private SettingItem timeZoneDSTEndsIn;
    private SettingItem timeZoneDSTEndsAt;
    private SettingItem timeZoneID;
    private SettingItem timeZoneDaylightSavings;
    /**
     * Choice items whose setters receive an int index into the shared label arrays below.
     */
    private SettingItem startWeeks;
    private SettingItem startDays;
    private SettingItem startMonths;
    private SettingItem endWeeks;
    private SettingItem endDays;
    private SettingItem endMonths;
    private SettingItem daylightSavingsStartTime;
    private SettingItem daylightSavingsEndTime;

    /**
     * Static, so the label arrays are loaded from resources once and shared by every instance. The
     * start and end choices return the same arrays.
     */
    private static String[] days;
    private static String[] months;
    private static String[] weeks;
	
	public TimeZoneSettings(ChangeSettingsDialog dialog){
		super("time.zone", dialog);
	}

	public void initPanel(){
        // Testing days alone is enough, because all three arrays are assigned together in this
        // block.
        if(days == null){

            days = new String[]{
                    rm.getString("sun"), rm.getString("mon"), rm.getString("tue"), rm.getString("wed"),
                    rm.getString("thu"), rm.getString("fri"), rm.getString("sat") };

            months = new String[]{
                    rm.getString("jan"), rm.getString("feb"), rm.getString("mar"), rm.getString("apr"),
                    rm.getString("may.short"), rm.getString("jun"), rm.getString("jul"), rm.getString("aug"),
                    rm.getString("sep"), rm.getString("oct"), rm.getString("nov"), rm.getString("dec") };

            // The eight labels run first to fourth and then last to fourth-last, so indexes 0–3
            // count from the start of the month and 4–7 from its end.
            weeks = new String[] {
                    rm.getString("num.first"), rm.getString("num.second"), rm.getString("num.third"),
                    rm.getString("num.fourth"), rm.getString("num.last"), rm.getString("num.second.last"),
                    rm.getString("num.third.last"), rm.getString("num.fourth.last") };
        }

        // A single group key puts east and west into one radio group.
        final int eastWestGroup = dialog.getGroupKey();

        // Hours, minutes, east/west and the week/day/month items bind to this panel so the
        // conversions below apply. Override, zone ID, the DST flag and the DST times bind to
        // systemSettings directly.
        optionSettings = new SettingItem[]{

            (timeZoneOverride = new SettingItem("TimeZoneOverride", 8, this)
			.setBean(systemSettings).setCaption(rm.getString("time.zone.setup"))),
			
			(timeZoneOffset = new SettingItemCaption(this, rm.getString("time.zone.offset"), 4)),

            (timeZoneHours = new SettingItem("Hours", 40, this)
                    .setBean(this).setCaption(rm.getString("hours"))),

            (timeZoneMinutes = new SettingItem("Minutes", 40, this)
                    .setBean(this).setCaption(rm.getString("minutes"))),

             new SettingItem(this, ""),

            // east of GMT
            (eastOfUTC = new SettingItem("EastOfUTC", 40, this)
                      .setBean(this).setCaption(rm.getString("east")).setGroupNumber(eastWestGroup)),

            // west of GMT
            (westOfUTC = new SettingItem("WestOfUTC", 40, this)
                      .setBean(this).setCaption(rm.getString("west")).setGroupNumber(eastWestGroup)),


            (timeZoneID = new SettingItem("TimeZoneID", 4, this)
			.setBean(systemSettings).setCaption(rm.getString("time.zone.id"))),

            (timeZoneDaylightSavings = new SettingItem("TimeZoneDaylightSavings", 8, this)
             .setBean(systemSettings).setCaption(rm.getString("time.zone.dst"))),

			(timeZoneDSTStarts = new SettingItemCaption(this, rm.getString("starts"), 4)),

            (startWeeks = new SettingItem("StartWeeks", 4194336, this).setBean(this)),

            (startDays = new SettingItem("StartDays", 4194336, this).setBean(this)),
			
			(timeZoneDSTStartsIn = new SettingItemCaption(this, rm.getString("in"), 32)),

            (startMonths = new SettingItem("StartMonths", 4194336, this).setBean(this)),

			(timeZoneDSTStartsAt = new SettingItemCaption(this, rm.getString("at"), 32)),

            (daylightSavingsStartTime = new SettingItem("DaylightSavingsStartTime", 32, this)
             .setBean(systemSettings)),

			(timeZoneDSTEnds = new SettingItemCaption(this, rm.getString("ends"), 4)),

            (endWeeks = new SettingItem("EndWeeks", 4194336, this).setBean(this)),

            (endDays = new SettingItem("EndDays", 4194336, this).setBean(this)),

            (timeZoneDSTEndsIn = new SettingItemCaption(this, rm.getString("in"), 32)),

            (endMonths = new SettingItem("EndMonths", 4194336, this)
             .setBean(this)),

            (timeZoneDSTEndsAt = new SettingItemCaption(this, rm.getString("at"), 32)),

            (daylightSavingsEndTime = new SettingItem("DaylightSavingsEndTime", 32, this)
             .setBean(systemSettings))
        };

        // initialize settings
		dialog.setupSettings(this, optionSettings);

    	// These choice items take their label lists from this panel's getters, so the stored
    	// indexes have to be applied here, after setupSettings has created the inputs.
    	startWeeks.setStartingValue(systemSettings.getDaylightSavingsStartWeek());
		startDays.setStartingValue(systemSettings.getDaylightSavingsStartDay());
		startMonths.setStartingValue(systemSettings.getDaylightSavingsStartMonth());

		endWeeks.setStartingValue(systemSettings.getDaylightSavingsEndWeek());
		endDays.setStartingValue(systemSettings.getDaylightSavingsEndDay());
		endMonths.setStartingValue(systemSettings.getDaylightSavingsEndMonth());

        // The offset items follow the stored override flag.
        setDefaultTZEnabled(systemSettings.getTimeZoneOverride());

		// if default TZ didn't get switched on, don't turn on DST either
		setDSTEnabled(systemSettings.getTimeZoneOverride() && systemSettings.getTimeZoneDaylightSavings());
	}

    /**
     * Reads the live checkboxes; the DST detail items need both override and DST ticked.
     */
    public void stateChangeTimeZoneOverride(){
        setDefaultTZEnabled(dialog.isChecked(timeZoneOverride));
        setDSTEnabled(dialog.isChecked(timeZoneOverride) &&
                dialog.isChecked(timeZoneDaylightSavings));
    }
	
	/**
	 * Includes the DST checkbox but not the DST detail items, so callers pair this call with
	 * setDSTEnabled.
	 */
	private void setDefaultTZEnabled(boolean enabled){
	    dialog.enableDisableItem(timeZoneOffset, enabled);
	    dialog.enableDisableItem(timeZoneHours, enabled);
	    dialog.enableDisableItem(timeZoneMinutes, enabled);
        dialog.enableDisableItem(eastOfUTC, enabled);
        dialog.enableDisableItem(westOfUTC, enabled);
	    dialog.enableDisableItem(timeZoneID, enabled);
        dialog.enableDisableItem(timeZoneDaylightSavings, enabled);
	}
		
	/**
	 * Only the DST checkbox is consulted here; the override checkbox is not.
	 */
	public void stateChangeTimeZoneDaylightSavings(){
	    setDSTEnabled(dialog.isChecked(timeZoneDaylightSavings));
	}
	
	/**
	 * Toggles all fourteen DST items, captions included, as one block.
	 */
	private void setDSTEnabled(boolean enabled){
        dialog.enableDisableItem(timeZoneDSTStarts, enabled);
        dialog.enableDisableItem(startWeeks, enabled);
        dialog.enableDisableItem(startDays, enabled);
        dialog.enableDisableItem(timeZoneDSTStartsIn, enabled);
        dialog.enableDisableItem(startMonths, enabled);
        dialog.enableDisableItem(timeZoneDSTStartsAt, enabled);
        dialog.enableDisableItem(daylightSavingsStartTime, enabled);
        dialog.enableDisableItem(timeZoneDSTEnds, enabled);
        dialog.enableDisableItem(endWeeks, enabled);
        dialog.enableDisableItem(endDays, enabled);
        dialog.enableDisableItem(timeZoneDSTEndsIn, enabled);
        dialog.enableDisableItem(endMonths, enabled);
        dialog.enableDisableItem(timeZoneDSTEndsAt, enabled);
        dialog.enableDisableItem(daylightSavingsEndTime, enabled);
	}
	
	public int getHours(){
		int millis = systemSettings.getTimeZoneRawOffset();
        if(millis < 0){
            millis = -millis;
        }

        // Works on the magnitude of the offset: for -19800000 ms, that is 330 minutes, which gives
        // 5 hours.
        int minutes = millis / 60000;
        int hours = minutes / 60;
		
		return hours;
	}

    public void setHours(int hours){
        int minutes = getMinutes();
        // The sign is taken from the stored offset. For example, with -19800000 stored,
        // setHours(8) keeps 30 minutes and stores -(60000 × 510) = -30600000.
        int rawOffset = 60000 * (hours * 60 + (minutes));

        if(getWestOfUTC()){
            rawOffset = -rawOffset;
        }

        systemSettings.setTimeZoneRawOffset(rawOffset);
    }

    public int getMinutes(){
        int millis = systemSettings.getTimeZoneRawOffset();
        if(millis < 0){
            millis = -millis;
        }

        int minutes = millis / 60000;
        int hours = minutes / 60;
        // Keeps the remainder below one hour; for 330 minutes it returns 30.
        minutes -= (hours * 60);

        return minutes;
    }

    public void setMinutes(int minutes){
        int hours = getHours();
        // Mirrors setHours: the stored hours are kept, the new minutes are used, and the old sign
        // is reapplied.
        int rawOffset = 60000 * (hours * 60 + minutes);

        if(getWestOfUTC()){
            rawOffset = -rawOffset;
        }

        systemSettings.setTimeZoneRawOffset(rawOffset);
    }

    public boolean getEastOfUTC(){
        int millis = systemSettings.getTimeZoneRawOffset();
        int sign;
        if(millis < 0){
            sign = -1;
        }else{
            sign = 1;
        }

        // A zero offset counts as east.
        return (sign > 0);
    }

    public void setEastOfUTC(boolean isOn){
        // Passing false does nothing; the west radio's setter makes the change instead.
        if(isOn){
            int rawOffset = systemSettings.getTimeZoneRawOffset();

            if(rawOffset < 0){
                rawOffset = -rawOffset;
                systemSettings.setTimeZoneRawOffset(rawOffset);
            }
        }
    }

    /**
     * True only for a strictly negative offset.
     */
    public boolean getWestOfUTC(){
        int millis = systemSettings.getTimeZoneRawOffset();
        int sign;
        if(millis < 0){
            sign = -1;
        }else{
            sign = 1;
        }

        return (sign < 0);
    }

    public void setWestOfUTC(boolean isOn){
        if(isOn){
            int rawOffset = systemSettings.getTimeZoneRawOffset();

            // Negating zero leaves zero, so when west is chosen while the offset is zero, the
            // offset still reads as east, and a later setHours or setMinutes stores a positive
            // value.
            if(rawOffset >= 0){
                rawOffset = -rawOffset;
                systemSettings.setTimeZoneRawOffset(rawOffset);
            }
        }
    }
	
	public String[] getStartDays(){
		return days;
	}
	
	public void setStartDays(int index){
		// The index is stored unchanged, with no range check at this point; the other five index
		// setters behave the same way.
		systemSettings.setDaylightSavingsStartDay(index);
	}
	
	public String[] getStartMonths(){
		return months;
	}
		
	public void setStartMonths(int index){
		systemSettings.setDaylightSavingsStartMonth(index);
	}
	
	public String[] getStartWeeks(){
		return weeks;
	}
	
	public void setStartWeeks(int index){
		systemSettings.setDaylightSavingsStartWeek(index);
	}
	
	public String[] getEndDays(){
		return days;
	}
	
	public void setEndDays(int index){
		systemSettings.setDaylightSavingsEndDay(index);
	}
	
	public String[] getEndMonths(){
		return months;
	}
		
	public void setEndMonths(int index){
		systemSettings.setDaylightSavingsEndMonth(index);
	}
	
	public String[] getEndWeeks(){
		return weeks;
	}
		
	public void setEndWeeks(int index){
		systemSettings.setDaylightSavingsEndWeek(index);
	}

    /**
     * Passes each current value as both old and new, because validateProperty looks only at
     * newValue. The first failing check throws, so later checks do not run.
     */
    protected void validatePanel() throws PropertyVetoException{
        validateProperty("Hours", timeZoneHours.getValue(), timeZoneHours.getValue());
        validateProperty("Minutes", timeZoneMinutes.getValue(), timeZoneMinutes.getValue());

        validateProperty("DaylightSavingsStartTime", daylightSavingsStartTime.getValue(),
                daylightSavingsStartTime.getValue());

        validateProperty("DaylightSavingsEndTime", daylightSavingsEndTime.getValue(),
                daylightSavingsEndTime.getValue());
    }

    /**
     * Only runs after initialization. A null value becomes -1, which every range check rejects.
     */
    protected void validateProperty(String property, Object oldValue, Object newValue) throws PropertyVetoException{
        if(isInitialized()){
            if(property.equals("Hours")){
                int hours = (newValue == null ? -1 : ((Integer)newValue).intValue());
                // The hour range is inclusive at both ends, so 24 is accepted.
                if(hours < 0 || hours > 24){
                    throw new PropertyVetoException(rm.getString("UTC offset") + rm.getString("range.hours"), null);
                }
            }else if(property.equals("Minutes")){
                int minutes = (newValue == null ? -1 : ((Integer)newValue).intValue());
                if(minutes < 0 || minutes > 59){
                    throw new PropertyVetoException(rm.getString("UTC offset") + rm.getString("range.minutes"), null);
                }
            }else if(property.equals("DaylightSavingsStartTime")){
                int minutes = (newValue == null ? -1 : ((Integer)newValue).intValue());
                // HHMM decoding: 230 gives hour 2 and minute 30. 175 gives minute 75 and is
                // rejected; -30 gives hour 0 and minute -30 and is rejected.
                int hour = minutes / 100;
                minutes -= hour * 100;

                if(hour < 0 || hour > 24){
                    throw new PropertyVetoException(rm.getString("start.time") + rm.getString("range.hours"), null);
                }else if(minutes < 0 || minutes > 59){
                    throw new PropertyVetoException(rm.getString("start.time") + rm.getString("range.minutes"), null);
                }
            }else if(property.equals("DaylightSavingsEndTime")){
                // Same HHMM decoding and ranges as the start time; only the message key differs.
                int minutes = (newValue == null ? -1 : ((Integer)newValue).intValue());
                int hour = minutes / 100;
                minutes -= hour * 100;
                if(hour < 0 || hour > 24){
                    throw new PropertyVetoException(rm.getString("end.time") + rm.getString("range.hours"), null);
                }else if(minutes < 0 || minutes > 59){
                    throw new PropertyVetoException(rm.getString("end.time") + rm.getString("range.minutes"), null);
                }
            }
        }
    }
 }
