/*
 * Lazily created singleton wrapping an unbounded LinkedBlockingQueue of sockets, so put never
 * waits for space while take blocks until a socket arrives. getEventQueueObj is synchronized so
 * that concurrent first calls still create a single instance.
 */
package zaltevo.versioned.agent;

import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class DeviceEventQueue
{
    public static synchronized DeviceEventQueue getEventQueueObj()
    {
        if (queueObj == null) {
            queueObj = new DeviceEventQueue();
        }
        return queueObj;
    }

    public Socket take() throws InterruptedException
    {
        return queue.take();
    }

    public void put(Socket socket) throws InterruptedException
    {
        queue.put(socket);
    }

    /**
     * Cloning is refused so the single instance cannot be copied.
     */
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }

    private DeviceEventQueue()
    {
        queue = new LinkedBlockingQueue<Socket>();
    }

    private static DeviceEventQueue queueObj = null;
    private BlockingQueue<Socket> queue = null;
}
