package com.vallator.phdtclient;

/**
 * The Class ActionIdObject stores the Action details. 
 */
public class ActionIdObject {
    
    /** The Action Id. */
    int m_id;

    /** The Action name. */
    String m_name;

    /** The Action description. */
    String m_description;

    /** The Action is to be visible to all users. */
    boolean m_public;

    /** The filter used by the Action. */
    int m_filter;

    /** The time interval for the Action. */
    String m_timeInterval;

    /** The every value for the time interval. */
    int m_everyVal;

    /** The Action start time. */
    String m_startTime;

    /** The Action applies only to fields that have changed. */
    boolean m_fieldChanged;

    /** The Action is to run a backup. */
    boolean m_runbackup;

    /** The backup target directory. */
    String m_backupTarget;

    /**
     * The Action is to run a tidyup.
     */
    boolean m_runtidyup;

    /** The Action is currently active. */
    boolean m_active;

    /**
     * Instantiates a new action id object.
     *
     * @param id
     * the Action id
     * @param name
     * the Action name
     * @param desc
     * the Action description
     * @param ispublic
     * the Action visible to everyone
     * @param filter
     * the filter used by the Action
     * @param time
     * the time interval
     * @param startTime
     * the action start time
     * @param fieldChanged
     * the Action applies only fields that have changed
     * @param runbackup
     * the Action is to run a backup
     * @param backupTarget
     * the backup target directory
     * @param runtidyup
     * the Action is to run a tidyup
     * @param active
     * the Action is active
     */
    public ActionIdObject(int id, String name, String desc, boolean ispublic, int filter, String time,
            String startTime, boolean fieldChanged, boolean runbackup, String backupTarget, boolean runtidyup,
            boolean active) {

        m_id = id;
        m_name = name;
        m_description = desc;
        m_public = ispublic;
        m_filter = filter;

        // time has the form <value>@<Timeunit>
        m_everyVal = -1;
        // The time text is "<count>@<unit>", so "5@Minutes" gives an every value of 5 and an
        // interval of "Minutes". A null time throws a NullPointerException here.
        int offset = time.indexOf('@');

        // The text is only split when '@' is present and not the first character. Otherwise the
        // every value stays -1 and the interval stays null.
        if (offset > 0) {
            try {
                // A prefix that is not a number, as in "x@Hours", gives an every value of -1 but
                // still keeps "Hours" as the interval.
                m_everyVal = Integer.parseInt(time.substring(0, offset));
            } catch (Exception e) {
                m_everyVal = -1;
            }

            // Text ending in '@', as in "5@", gives an empty interval, not null.
            String interval = time.substring(offset + 1);
            m_timeInterval = interval;
        }

        m_startTime = startTime;
        m_fieldChanged = fieldChanged;
        m_runbackup = runbackup;
        m_backupTarget = backupTarget;
        m_runtidyup = runtidyup;
        m_active = active;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Lists and combo boxes show the Action by its name.
        return m_name;
    }

    /**
     * Gets the Action id.
     *
     * @return the id
     */
    public int getId() {
        return m_id;
    }

    /**
     * Gets the Action name.
     *
     * @return the Action name
     */
    public String getActionName() {
        return m_name;
    }

    /**
     * Gets the Action description.
     *
     * @return the Action description
     */
    public String getDescription() {
        return m_description;
    }

    /**
     * Gets the Action visible to everyone.
     *
     * @return the Action boolean flag
     */
    public boolean getPublic() {
        return m_public;
    }

    /**
     * Gets the Filter used by the Action.
     *
     * @return the filter id
     */
    public int getFilter() {
        return m_filter;
    }

    /**
     * Gets the time "every" value.
     *
     * @return the every value
     */
    public int getTimeEveryVal() {
        // This is -1 when the time text had no valid count before '@'.
        return m_everyVal;
    }

    /**
     * Gets the time interval time unit.
     *
     * @return the every interval
     */
    public String getTimeEveryInterval() {
        // This is null when the time text had no '@' after its first character.
        return m_timeInterval;
    }

    /**
     * Gets the Action start time.
     *
     * @return the Action start time
     */
    public String getStartTime() {
        // A null start time, an empty one and the literal text "null" are all reported as "now".
        if ((m_startTime == null) || (m_startTime.length() == 0) || m_startTime.equals("null")) {
            return "now";
        }

        return m_startTime;
    }

    /**
     * Checks if is the Action applies to fields that have changed.
     *
     * @return the Action boolean flag
     */
    public boolean getIsFieldChanged() {
        return m_fieldChanged;
    }

    /**
     * Checks if is the Action is to run a backup.
     *
     * @return the Action boolean flag
     */
    public boolean getRunBackup() {
        return m_runbackup;
    }

    /**
     * Gets the backup target directory.
     *
     * @return the backup target directory
     */
    public String getBackupTarget() {
        return m_backupTarget;
    }

    /**
     * Checks if the Action is to run a tidyup.
     *
     * @return the Action boolean flag
     */
    public boolean getRunTidyUp() {
        return m_runtidyup;
    }

    /**
     * Checks if the Action is active.
     *
     * @return the Action boolean flag
     */
    public boolean isActive() {
        return m_active;
    }
}
