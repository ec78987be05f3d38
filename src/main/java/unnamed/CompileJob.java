package unnamed;

import java.io.Reader;

import tcc.Serial.Qtu;

/**
 * One queued request. CompileThread assembles from reader and reports through callback.
 */
public class CompileJob
{
	public String source;
	public Reader reader;
	public Qtu config;
	// Listener to get called when compile is finished.
	public SymbolListener callback;

	public CompileJob(String source, Reader reader, Qtu config, SymbolListener callback)
	{	this.source = source;
		this.reader = reader;
		this.config = config;
		this.callback = callback;
	}
}
