package monitor.architecture;

/**
 * Byte order of a target architecture.
 */
public enum Endianness {
	LITTLE,
	BIG
}
