package zaltevo.versioned.symbol;

/**
 * How long a SYMbol procedure may take, in seconds.
 */
public class ProcedureTimeout
{
    /** Seconds a procedure may take; every procedure is given the same time. */
    public static final int DEFAULT_PROC_TIMEOUT = 120;

    public int getProcTimeout( int procedure )
    {
        return( DEFAULT_PROC_TIMEOUT );
    }
}
