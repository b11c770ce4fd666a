package com.torrazo.systemconsole.driver;

/**
 * Holds the claims of one driver channel. An implementation, named among the secondary interfaces
 * of the driver's factory service, has a public (List) constructor and, for each provider method m,
 * a void checkM method with the same arguments that throws if the claims do not allow the call.
 */
public interface IDriverClaimHolder {
}
