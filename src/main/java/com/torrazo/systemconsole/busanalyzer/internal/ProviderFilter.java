/*
 * Holds the providers that a filter admits, taken either as a snapshot of every provider in the
 * shared ProviderCollection or from providers the caller names. Equality and hashing look at which
 * providers are held, not at their order.
 */
package com.torrazo.systemconsole.busanalyzer.internal;

import com.torrazo.systemconsole.busanalyzer.IDataProvider;
import com.torrazo.systemconsole.busanalyzer.IProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class ProviderFilter implements IDataProvider.IProviderFilter {

    private Collection<IProvider> inclusiveProviders;

    private ProviderFilter(Collection<IProvider> inclusiveProviders) {
        // Copies the given collection, so later changes to the caller's list or to the shared
        // collection do not alter this filter.
        this.inclusiveProviders = new ArrayList<>(inclusiveProviders);
    }

    public static IDataProvider.IProviderFilter ALL() {
        // Snapshot at call time; providers added to ProviderCollection afterwards are not
        // included.
        return new ProviderFilter(ProviderCollection.getInstance().getProviders());
    }

    public static IDataProvider.IProviderFilter filterInclusiveOf(IProvider... provider) {
        return new ProviderFilter(Arrays.asList(provider));
    }

    @Override
    public Collection<IProvider> getIncluded() {
        return inclusiveProviders;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true; //compare reference
        if (!(o instanceof ProviderFilter)) return false; //will be accurate for null as well

        ProviderFilter filt = (ProviderFilter) o;

        // Compares sizes first, then checks that each provider here is contained in the other
        // filter.
        if (filt.inclusiveProviders.size()!= this.inclusiveProviders.size()) return false;
        for (IProvider provider : inclusiveProviders) {
            if (!filt.inclusiveProviders.contains(provider)) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int ret = 9;
        // Adds the size, then sums provider hashes; for example, hashes 5 and 7 give 31*9+2 = 281,
        // then 293, in either order.
        ret = 31*ret + this.inclusiveProviders.size(); //hashing a collection
        for (IProvider p : this.inclusiveProviders) {
            ret += p.hashCode(); //order-insensitive, matching equals
        }
        return ret;
    }

}
