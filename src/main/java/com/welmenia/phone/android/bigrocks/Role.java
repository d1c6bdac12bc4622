/*
 * Persists a role as a row in the "roles" table through ORMLite, with a name, a sort order and an
 * active flag. Identity comes from the generated key, and the role's task list is kept in memory
 * only and filled by callers.
 */
package com.welmenia.phone.android.bigrocks;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = "roles")
public class Role
{
    @Override
    public boolean equals(Object o)
    {
        // Two roles are equal only when their generated primary keys match, so unsaved roles (key
        // 0) all compare equal; hashCode follows the key to match.
        return o instanceof Role && _pk == ((Role) o)._pk;
    }

    @Override
    public int hashCode()
    {
        // Folds the 64-bit key into an int by XOR-ing its high and low halves; for key 5 both
        // halves give 5 and 0, so the hash is 5.
        return (int) (_pk ^ (_pk >>> 32));
    }

    @DatabaseField(generatedId = true)
    private long _pk;
    @DatabaseField(canBeNull = false)
    private String _name;
    /**
     * Column names matching the field names, so queries can sort by order or filter on the active
     * flag.
     */
    static final String FIELD_ORDER = "_order";
    @DatabaseField(canBeNull = false)
    private int _order;
    static final String FIELD_IS_ACTIVE = "_isActive";
    @DatabaseField(canBeNull = false)
    private boolean _isActive;
    /**
     * Not a database field, so it is null after a load until setTasks is called.
     */
    private List<Task> _tasks;

    /**
     * ORMLite needs a no-argument constructor to build rows it reads back.
     */
    Role() {}

    public Role(String name, int order)
    {
        _name = name;
        _order = order;
        // A newly created role always starts active.
        _isActive = true;
    }

    Long getPk()
    {
        return _pk;
    }

    String getName()
    {
        return _name;
    }

    void setName(String name)
    {
        _name = name;
    }

    boolean isActive()
    {
        return _isActive;
    }

    void setActive(boolean active)
    {
        _isActive = active;
    }

    List<Task> getTasks()
    {
        return _tasks;
    }

    void setTasks(List<Task> tasks)
    {
        _tasks = tasks;
    }
}
