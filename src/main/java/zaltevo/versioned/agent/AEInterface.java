package zaltevo.versioned.agent;

/**
 * What an agent server offers when it runs for an aggregation engine.
 */
public interface AEInterface
{
    /**
     * Runs the server as an aggregation engine: no discovery server, and a port the system assigns.
     */
    public void setupAggregationEngine();

    /**
     * @return the port the server listens on; -1 or 0 while it is not yet known
     */
    public int getAssignedPort();
}
