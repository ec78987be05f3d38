package unnamed;

import java.io.Reader;
import java.util.ArrayList;

import tcc.Serial.Qtu;

public class CompileThread extends Thread
{
	/**
	 * Static and shared by all callers. Jobs are processed in arrival order.
	 */
	public static ArrayList queue=new ArrayList();
	public static boolean running=false;
	
	// Initialize a new compile job in the queue.
	public static synchronized void enqueue(String source, Reader reader, Qtu config, SymbolListener callback)
	{	queue.add(new CompileJob(source,reader, config, callback));
		// If there is no compiler thread running, start up a new thread.
		if(!running)
		{	running = true;
			Thread thread = new CompileThread();
			thread.setName("QTU Compiler");
			thread.start();
		}
	}
	
    public void run()
    {	// Keep running until the queue is empty.
        while(true)
        {	StringBuffer errors = new StringBuffer();
        	CompileJob job;
        	// The queue is read and running cleared under the lock enqueue takes, so a job queued
        	// meanwhile is either taken here or starts a new thread.
        	synchronized (CompileThread.class)
        	{	if (queue.size() == 0)
        		{	running = false;
        			return;
        		}
        		job = (CompileJob) queue.remove(0);
        	}
        	byte[] bytes = QtuParser.assemble(job.reader, job.config.signalNames, job.config.savedPinIndexes, 512, errors);
        	// The callback runs on the compiler thread.
        	job.callback.accept(bytes, QtuParser.symbols, errors.toString());
        }
    }
}
