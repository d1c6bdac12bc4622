/*
 * ORMLite entity for one contract day in table contract_items; the pk is set by the caller, not
 * generated, and both week and day of week are derived from it.
 */
package com.welmenia.phone.android.contract;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.welmenia.phone.android.reference.Card;

@DatabaseTable(tableName = "contract_items")
public class ContractItem {

    @DatabaseField(id = true)
    private long _pk;

    @DatabaseField(canBeNull = false)
    private String _title;

    @DatabaseField(canBeNull = false)
    private String _content;

    @DatabaseField(canBeNull = false)
    private boolean _completed;

    /**
     * foreignAutoRefresh loads the Card's fields whenever the item is queried.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Card _card;

    @DatabaseField
    private String _notes;

    //no-arg constructor used by ORMLite
    ContractItem(){}

    public ContractItem(long pk, String title, String content, Card card){
        _pk = pk;
        _title = title;
        _content = content;
        _card = card;
    }

    /**
     * Copies only title, content and card, so the completed flag and notes a user set survive the
     * update.
     */
    public void update(ContractItem contractItem) {
        _title = contractItem._title;
        _content = contractItem._content;
        _card = contractItem._card;
    }

    public Long getPk() {
        return _pk;
    }

    public String getTitle() {
        return _title;
    }

    public String getContent() {
        return _content;
    }

    public String getNotes() {
        return _notes;
    }

    public void setNotes(String notes){
        _notes = notes;
    }

    boolean isCompleted(){
        return _completed;
    }

    public void setCompleted(boolean completed){
        _completed = completed;
    }

    Card getCard(){
        return _card;
    }

    public int getWeek() {
        // pk 7 gives 6 / 7 + 1 = 1.86, cut to week 1; pk 8 gives 2.
        return (int) ((((double)getPk() - 1)/ 7) + 1);
    }

    public int getDayOfWeek(){
        // Multiples of 7 map to day 7, so pk 14 is day 7 and pk 15 is day 1.
        int dayOfWeek = (int) (getPk() % 7);
        if (dayOfWeek == 0)
            dayOfWeek = 7;
        return dayOfWeek;
    }
}
