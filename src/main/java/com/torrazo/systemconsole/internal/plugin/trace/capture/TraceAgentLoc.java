package com.torrazo.systemconsole.internal.plugin.trace.capture;

/**
 * Class the identifies a trace agent with its domain number and word address.
 */
class TraceAgentLoc implements Comparable<TraceAgentLoc> {
  /**
   * Construct a local TraceAgentLoc.
   * @param addr
   */
  TraceAgentLoc (int addr) {
    // A local agent is domain 0 with the raw address, so it equals a remote domain 0 agent that
    // has the same address.
    this.domainNum = 0;
    this.addr = addr;
  }

  /**
   * Construct a remote TraceAgentLoc.
   * @param domainNum
   * @param offset
   */
  TraceAgentLoc (int domainNum, int offset) {
    this.domainNum = domainNum;
    // Remote agents sit in 256-word blocks: domain 0 starts at 768 and other domains at 256. For
    // example, domain 0 offset 1 gives 1024, and domain 2 offset 1 gives 512.
    int base = (domainNum == 0) ? 768 : 256;
    this.addr = base + offset * 256;
  }

  /**
   * @return The domain number of the trace agent.
   */
  int getDomainNum() {
    return this.domainNum;
  }

  /**
   * @return The starting word address of the trace agent.
   */
  int getAddr() {
    return this.addr;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + addr;
    result = prime * result + domainNum;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof TraceAgentLoc))
      return false;
    TraceAgentLoc other = (TraceAgentLoc) obj;
    if (addr != other.addr)
      return false;
    if (domainNum != other.domainNum)
      return false;
    return true;
  }

  public String toString () {
    // For example, domain 0 at word 768 prints "0:300".
    return String.format("%d:%X", this.domainNum, this.addr);
  }
  @Override
  public int compareTo(TraceAgentLoc o) {
    int rc = this.domainNum - o.domainNum;
    if (rc == 0) rc = this.addr - o.addr;
    return rc;
  }

  private final int domainNum;
  private final int addr;
}
