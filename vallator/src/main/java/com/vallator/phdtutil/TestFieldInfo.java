/*
 * Plain holder for one field's settings: name, description, type code, flags for required,
 * repeating, repeating as a list, mailing, browsing, multi-select, hidden name, editable and file
 * name, plus group id, default value, default access and a list string. The constructor copies
 * each argument into the matching package-visible field without checking or deriving anything.
 */
package com.vallator.phdtutil;

class TestFieldInfo {
    
    String name;
    String description;
    int type;
    boolean required;
    boolean repeats;
    boolean repeatsAsList;
    boolean canMail;
    boolean canBrowse;
    boolean multiSelect;
    boolean hideName;
    boolean editable;
    boolean isFileName;
    int groupId;
    String defVal;
    int defaultAccess;
    String list;
    
    public TestFieldInfo(String name, String description, int type, boolean required,
            boolean repeats, boolean repeatsAsList, boolean canMail, boolean canBrowse,
            boolean multiSelect, boolean hideName, boolean editable, boolean isFileName,
            int groupId, String defVal, int defaultAccess, String list) {
        this.name = name;
        this.description = description;
        this.type = type;
        this.required = required;
        this.repeats = repeats;
        this.repeatsAsList = repeatsAsList;
        this.canMail = canMail;
        this.canBrowse = canBrowse;
        this.multiSelect = multiSelect;
        this.hideName = hideName;
        this.editable = editable;
        this.isFileName = isFileName;
        this.groupId = groupId;
        this.defVal = defVal;
        this.defaultAccess = defaultAccess;
        this.list = list;
    }
}
