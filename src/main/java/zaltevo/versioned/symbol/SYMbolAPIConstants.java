package zaltevo.versioned.symbol;

/**
 * Constants of the SYMbol API: ONC RPC program 1398361410, version 1.
 */
public interface SYMbolAPIConstants
{
    /** Procedure 1: discover the controllers reached. */
    public static final int DISCOVER_CONTROLLERS = 1;

    /** Procedure 40: get the object bundle. */
    public static final int GET_OBJECT_BUNDLE = 40;

    /** Procedure 43: get the storage array's data. */
    public static final int GET_SA_DATA = 43;

    /** Procedure 179: add a pending host. */
    public static final int ADD_PENDING_HOST = 179;
}
