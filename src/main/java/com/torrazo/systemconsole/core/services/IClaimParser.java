package com.torrazo.systemconsole.core.services;

import java.util.List;

/**
 * Turns the text form of a claim, as typed in claim_service, into a claim and back.
 */
public interface IClaimParser<T extends IClaim>
{
   public T parseClaim(String claim) throws Exception;

   public String claimToString(T claim);

   public String getParseHelp();

   /**
    * The claims made when none are given; may be null.
    */
   public List<T> getDefaultClaims();
}
