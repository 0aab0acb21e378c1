/*
 * Holds strings in a synchronized first-in first-out queue of fixed capacity: offer refuses when
 * full, poll takes the oldest or returns null, and push makes room by evicting the oldest.
 */
import java.util.Vector;

public class BoundedQueue
{
    private Vector items = new Vector();
    protected boolean empty = true;

    private int capacity;
    protected synchronized String[] toArray()
    {
        String[] ss = new String[capacity+1];
        if (empty) return null;
        for (int i=0; i < items.size(); i++)
        {
            ss[i]=(String)items.elementAt(i);
            ss[i+1]=null;
        }
        return ss;
    }

    BoundedQueue(int capacity)
    {
        this.capacity = capacity;
    }

    protected synchronized String poll()
    {
        try
        {
            String s=(String)items.firstElement();
            items.removeElementAt(0);
            return s;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    protected synchronized boolean offer(String s)
    {
        if (items.size() >= capacity)
            return false;
        empty=false;
        items.addElement(s);
        return true;
    }

    /**
     * When offer refuses a full queue, the oldest entry is dropped and the offer retried; with
     * capacity 2 holding a and b, pushing c leaves b and c.
     */
    protected synchronized void push(String s)
    {
        if (offer(s) == false)
            {poll();offer(s);
            }
    }
}
