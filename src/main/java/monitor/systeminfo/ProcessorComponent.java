package monitor.systeminfo;

/**
 * Every numeric setter ignores negative values and keeps the field as it was, so defaults stay
 * until a valid value arrives.
 */
public class ProcessorComponent extends SystemComponent 
{
	/// The address the processor program starts executing from on reset.
	private long resetAddress = 0;
	
	/// The offset the processor program starts executing from on reset.
	private long resetOffset = 0;
	
	/// The name of the slave the processor resets from.
	private String resetSlaveName = "";
	
  private long exceptionAddress = 0;
  
  // the processor exception offset
  private long exceptionOffset = 0;
  
  // does this processor have a hardware multiply?
	private boolean hasHardwareMultiply = false;
	
	// does this processor have a hardware divide?
	private boolean hasHardwareDivide = false;
  
  // JTAG hub instance id, -1 until set
  private int  JTAGHubInstanceID = -1;

  public ProcessorComponent( String Name ) { super( Name ); }

	public long getResetAddress() { return resetAddress; }

	/**
	 * Zero is accepted. A negative argument leaves the previous address in place and raises no
	 * error.
	 */
	public void setResetAddress( long ResetAddress ) { if( ResetAddress >= 0 ) this.resetAddress = ResetAddress; }
	
	public long getResetOffset() { return resetOffset; }

	public void setResetOffset( long ResetOffset ) { if( ResetOffset >= 0 ) this.resetOffset = ResetOffset; }
	
	public String getResetSlaveName() { return resetSlaveName; }

	public void setResetSlaveName( String ResetSlaveName ) { this.resetSlaveName = ResetSlaveName; }
	
  public long getExceptionAddress() { return exceptionAddress; }

	public void setExceptionAddress( long ExceptionAddress ) { if( ExceptionAddress >= 0 ) this.exceptionAddress = ExceptionAddress; }
	
  public long getExceptionOffset() { return exceptionOffset; }
  
  public void setExceptionOffset(long ExceptionOffset) { if (ExceptionOffset >= 0) exceptionOffset = ExceptionOffset; }
  
	public boolean hasHardwareMultiply() { return hasHardwareMultiply; }
	
	/**
	 * These flags can only be raised. Nothing here clears one, so a component keeps a feature once
	 * it has been marked.
	 */
	public void setHardwareMultiply() { hasHardwareMultiply = true; }
	
	public boolean hasHardwareDivide() { return hasHardwareDivide; }
	
	public void setHardwareDivide() { hasHardwareDivide = true; }
	
  public int getJTAGHubInstanceID() { return JTAGHubInstanceID; }
	
  /**
   * A negative ID is ignored, so once a valid ID is set the field can never go back to -1.
   */
  public void setJTAGHubInstanceID(int JTAGHubInstanceID) { if(JTAGHubInstanceID >= 0) this.JTAGHubInstanceID = JTAGHubInstanceID; }
}
