package zaltevo.versioned.symbol;

/**
 * Constants of the SYMbol API: ONC RPC program 1398361410, version 1.
 */
public interface SYMbolAPIConstants
{
    /** The SYMbol RPC program number. */
    public static final int SYMBOL_PROGRAM = 1398361410;

    /** The SYMbol RPC program version. */
    public static final int SYMBOL_VERSION = 1;

    /** The TCP and UDP port of the SYMbol service. */
    public static final int SYMBOL_PORT = 2463;

    /** Procedure 1: discover the controllers reached. */
    public static final int DISCOVER_CONTROLLERS = 1;

    /** Procedure 2: bind the connection to one controller. */
    public static final int BIND_TO_CONTROLLER = 2;

    /** Procedure 40: get the object bundle. */
    public static final int GET_OBJECT_BUNDLE = 40;

    /** Procedure 43: get the storage array's data. */
    public static final int GET_SA_DATA = 43;

    /** Procedure 179: add a pending host. */
    public static final int ADD_PENDING_HOST = 179;
}
