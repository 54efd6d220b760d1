/*
 * Room entity for one diary row, holding free text, a date, a type label, a contacts string, a
 * contact count and an erased flag. The type is stored as a display label in English or German,
 * chosen from the device language, and getTypeDrawable maps both spellings of a type to one icon.
 * Deletion is soft: erase() only sets the flag, and the DAO's reading queries skip rows with
 * erased set.
 */
package net.welnevel.simpleclusterdiary;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

@Entity(tableName = "dayentries")
public class DayEntry {
    /**
     * With autoGenerate, Room treats 0 as unset and assigns the ID on insert, so a new entry keeps
     * 0 until then.
     */
    @PrimaryKey(autoGenerate = true)
    @NonNull
    @ColumnInfo(name = "ID")
    private int mID;
    @ColumnInfo(name = "freetext")
    private String mFreeText;
    /**
     * Held as epoch milliseconds in the timestamp column; the DAO's range and per-day queries
     * compare and divide that value.
     */
    @ColumnInfo(name = "timestamp")
    private Date mDate;
    @ColumnInfo(name = "type")
    private String mType;
    @ColumnInfo(name = "contacts")
    private String mContacts;
    @ColumnInfo(name = "contactcount")
    private int mContactNum;
    /**
     * Every DAO query that reads rows filters on erased=0, so an erased entry stays in the table
     * but drops out of lists, counts and calendar dots.
     */
    @ColumnInfo(name = "erased")
    private boolean erased;

    /**
     * The two arrays are parallel by index, and the last element of each is the default used by
     * getDefaultTypEntry; adding a type means changing both arrays and the cases in
     * getTypeDrawable.
     */
    private static final String mTypes[] = {"Shopping", "Meeting", "Visitor", "Party", "Event", "Misc"};
    private static final String mTypes_de[] = {"Einkauf", "Geschäftlich", "Besuch", "Feier", "Event", "Sonstiges"};

    public String getContacts() {
        return mContacts;
    }

    public void setContacts(String contacts) {
        mContacts = contacts;
    }

    public DayEntry(){
        erased = false;
    }

    public int getContactNum() {
        return mContactNum;
    }

    public void setContactNum(int contactNum) {
        mContactNum = contactNum;
    }


    /**
     * Only the language code is checked, so any German locale, such as de_AT, gets the German
     * labels and every other language gets English.
     */
    public static String[] getTypesList() {
        if(Locale.getDefault().getLanguage().equals("de")){
            return mTypes_de;
        }

        return mTypes;
    }

    public boolean isErased() {
        return erased;
    }
    public void setErased(boolean erased) { this.erased = erased; }
    public String getType() {
        return mType;
    }
    public void setType(String type) {
        this.mType = type;
    }

    /**
     * Leaves the contacts string null and the contact count 0.
     */
    public DayEntry(String freeText, Date date, String type) {
        this.mFreeText = freeText;
        this.mDate = date;
        this.mType = type;
        this.erased = false;
    }

    public String getFreeText() {
        return mFreeText;
    }
    public void setFreeText(String freeText) {
        this.mFreeText = freeText;
    }
    public Date getDate() {
        return mDate;
    }
    public void setDate(Date date) {
        this.mDate = date;
    }
    public int getID() {
        return mID;
    }
    public void setID(int id) {
        this.mID= id;
    }

    public String getFormattedDate(){
        return DateFormat.getDateInstance().format(this.mDate);
    }

    /**
     * Both language spellings lead to the same icon, so an entry keeps its icon after the device
     * language changes; any unknown label falls through to the note icon, and a null label throws
     * NullPointerException because a String switch calls hashCode.
     */
    public static int getTypeDrawable(String type){
        int icon;
        switch (type){
            case "Shopping":
            case "Einkauf":
                icon = R.drawable.ic_baseline_shopping_basket_24;
                break;
            case "Meeting":
            case "Geschäftlich":
                icon = R.drawable.ic_baseline_meeting_room_24;
                break;
            case "Visitor":
            case "Besuch":
                icon = R.drawable.ic_baseline_supervisor_account_24;
                break;
            case "Party":
            case "Feier":
                icon = R.drawable.ic_baseline_cake_24;
                break;
            // Event is spelled the same in both languages, so one case covers both.
            case "Event":
                icon = R.drawable.ic_baseline_event_24;
                break;
            case "Misc":
            case "Sonstiges":
            default:
                icon = R.drawable.ic_baseline_event_note_24;
                break;
        }
        return icon;
    }

    /**
     * Example: under a de locale this returns Sonstiges, otherwise Misc.
     */
    public static String getDefaultTypEntry() {
        if(Locale.getDefault().getLanguage().equals("de")){
            return mTypes_de[mTypes_de.length-1];
        }
        else{
            return mTypes[mTypes.length-1];
        }
    }

    public int getTypeDrawable(){
        return getTypeDrawable(this.mType);
    }

    /**
     * Changes only the object in memory; the row is marked erased once the entry is passed to the
     * DAO's update, as the adapter's remove button does.
     */
    public void erase() {
        this.erased = true;
    }
}
