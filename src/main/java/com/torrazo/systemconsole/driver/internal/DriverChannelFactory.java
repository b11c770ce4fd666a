/*
 * Wraps a base channel factory and a driver provider so that clients get dynamic-proxy factory and
 * channel objects. `create` checks the requested claims against those of every open channel and
 * registers the new channel under one lock. It then opens the shared base channel through
 * `OpenCloseState` with `doOpen`, which turns client claims into base claims, creates the base
 * channel and hands it to the provider. Calls on the proxies go through `invokeFactoryMethod` or
 * `invokeChannelMethod`, which find a matching method first on this class or the channel and then
 * on the provider. Closing the last registered channel tears down the provider and closes the base
 * channel.
 */
package com.torrazo.systemconsole.driver.internal;

import com.torrazo.systemconsole.core.services.ChannelClosedException;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IChannel;
import com.torrazo.systemconsole.core.services.IChannelFactory;
import com.torrazo.systemconsole.core.services.IClaim;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.driver.IDriverChannelProvider;
import com.torrazo.systemconsole.driver.IDriverClaimHolder;
import com.torrazo.systemconsole.driver.internal.DriverProviderInfo.DriverIface;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public class DriverChannelFactory<BT extends IChannel, BC extends IClaim, PT extends IChannel, PC extends IClaim>
        implements IChannelFactory<PT, PC> {
    /**
     * One lock guards the channel list, the shared base channel field and every provider method
     * reached through the proxies, so such provider calls never overlap with each other or with
     * setup and teardown.
     */
    private final Object sync = new Object();

    private final IChannelFactory<BT, BC> baseFactory;
    private final IDriverChannelProvider<BT, BC, PT, PC> provider;
    private final DriverProviderInfo dpi;

    private final Class<? extends IChannelFactory<PT, PC>> factoryClass;
    private final IChannelFactory<PT, PC> factoryProxy;
    private final Class<PT> channelClass;
    private final DriverChannelListener.DebugMarkerProvider dmp;
    /**
     * The base channel stored by `doOpen` after `provider.setup` succeeds; every client channel
     * shares it, and `doClose` closes it when the last client channel goes.
     */
    private BT channel;

    // All channels here are instances of DriverChannelFactory.Channel
    private final List<WeakReference<Channel>> channels = new ArrayList<>();

    /**
     * `create` passes `doOpen` to `open`, and `doClose` brackets the teardown with `startClose`
     * and `completeClose`.
     */
    private final OpenCloseState state = new OpenCloseState();

    /**
     * Public constructor taking one `List` of claims, found on the provider's secondary
     * claim-holder class; it stays null when there is no such class or constructor, and then
     * channels skip the per-call claim check.
     */
    private Constructor<? extends IDriverClaimHolder> claimHolderCtor;

    DriverChannelFactory(IChannelFactory<BT, BC> baseFactory, IDriverChannelProvider<BT, BC, PT, PC> provider,
            DriverProviderInfo dpi, DriverChannelListener.DebugMarkerProvider dmp) {
        this.dpi = dpi;
        this.baseFactory = baseFactory;
        this.provider = provider;
        this.dmp = dmp;

        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                return invokeFactoryMethod(method, args);
            }
        };

        Class<? extends IChannelFactory<PT, PC>> fc = (Class<? extends IChannelFactory<PT, PC>>) dpi.factoryClass;
        factoryClass = fc;
        ClassLoader cl = fc.getClassLoader();
        // Every call on the factory proxy goes to `invokeFactoryMethod` on this instance.
        factoryProxy = fc.cast(Proxy.newProxyInstance(cl, new Class<?>[] { fc }, handler));

        // The client channel interface; each `Channel` proxy implements it.
        Class<PT> pt = this.dpi.findSecondary(IChannel.class);
        channelClass = pt;

        Constructor<? extends IDriverClaimHolder> chCtor = null;

        try {
            Class<? extends IDriverClaimHolder> ch = this.dpi.findSecondary(IDriverClaimHolder.class);
            if (ch != null) {
                // A lookup failure is swallowed, leaving `chCtor` null.
                chCtor = ch.getConstructor(new Class[] { List.class });
            }
        } catch (NoSuchMethodException | SecurityException e1) {
        }

        
        claimHolderCtor = chCtor;
    }

    Class<?> getFactoryClass() {
        return factoryClass;
    }

    IChannelFactory<PT, PC> getProxy() {
        return factoryProxy;
    }

    public Class<PT> getFlavour() {
        return channelClass;
    }

    @Override
    public PT create(final List<PC> claims) throws Exception {
        // FIXME check claim dependencies
        List<PC> claimsf = claims != null && !claims.isEmpty() ? claims : provider.defaultClaims();
        // The claims come from `provider.defaultClaims()` when the caller passes null or an empty
        // list. The `Channel` is built before the lock is taken and may throw `ChannelException`
        // if the claim holder cannot be built.
        final DriverChannelFactory<BT, BC, PT, PC>.Channel chan = new Channel(channelClass, claimsf);

        
        // The check and the registration happen under the same lock, so two concurrent creates
        // cannot both pass the check without seeing each other.
        synchronized (sync) {

            // Ensure that claims don't conflict with any existing ones
            // XXX Is this the correct approach, when considering hierarchical claims (PT) on top of racks (BT)?
            for (WeakReference<Channel> ref : channels) {
                DriverChannelFactory<BT, BC, PT, PC>.Channel omc = ref.get();
                // Cleared references and closed channels no longer hold claims, so they are
                // skipped.
                if (omc == null || !omc.isOpen())
                    continue;
                
                // Every pair of an existing claim and a new claim must be compatible, and one bad
                // pair rejects the whole request. For example, two open channels with 3 claims
                // each against 2 new claims make 12 checks.
                for (PC exist : omc.claims) {
                    for (PC claim : claimsf) {
                        if (!claim.isCompatible(exist))
                            throw new ChannelException("Channel(s) have already been claimed, and the new claims are "
                                    + "not compatible with the existing claims(s).");
                    }
                }
            }

            // Registering before opening keeps the list non-empty, so a concurrent close of
            // another channel does not decide it was the last one and tear the base channel down.
            channels.add(chan.ref);
        }

        try {
            // Failures from `doOpen` arrive wrapped in `ExecutionException`.
            state.open(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    doOpen(claimsf);
                    return null;
                }
            });

        } catch (ExecutionException e) {
            synchronized (sync) {
                // The new channel starts open, so if it stayed listed its claims would block
                // compatible requests. Removing it undoes the registration.
                channels.remove(chan.ref);
            }
            Throwable t = e.getCause();
            // An `Exception` cause is rethrown unwrapped; any other `Throwable` cause leaves the
            // `ExecutionException` as thrown.
            if (t instanceof Exception)
                throw (Exception) t;
            else
                throw e;
        }

        // The client receives the proxy, never the `Channel` object itself.
        return channelClass.cast(chan.getProxy());
    }

    /**
     * Only the provider calls run under the lock. If `setup` throws, the freshly created base
     * channel is closed before the exception is rethrown, and the `channel` field is left
     * unchanged.
     */
    private void doOpen(List<PC> claims) throws Exception {

        List<BC> baseClaims = null;
        synchronized (sync) {
            baseClaims = provider.makeBaseClaims(claims);
        }

        // Only hand over the filtered marker if the provider's provideDebugMarker method is not abstract.
        Method m = provider.getClass().getMethod("provideDebugMarker", IDebugMarker.class);
        if ((m.getModifiers() & Modifier.ABSTRACT) == 0) {
            // `getMarker` may return null when reading the marker failed.
            provider.provideDebugMarker(dmp.getMarker());
        }

        // Base channel creation runs outside the lock, so a slow open does not block proxy calls
        // that need it.
        BT newChannel = baseFactory.create(baseClaims);
        synchronized (sync) {
            try {
                provider.setup(newChannel);
                // The base channel is published only after setup succeeded.
                channel = newChannel;
            } catch (Exception e) {
                newChannel.close();
                throw e;
            }
        }
    }

    /**
     * Order matters: the channel is unregistered, and only if the list is then empty does the
     * close start and the provider tear down, all inside the lock. Closing the base channel and
     * `completeClose` happen outside it.
     */
    private void doClose(Channel chan) {
        boolean done;
        BT c = null;
        synchronized (sync) {
            channels.remove(chan.ref);

            done = channels.isEmpty();
            if (done) {
                state.startClose();
                provider.teardown();
                c = channel;
            }
        }

        if (done) {
            // Null when no base channel was ever stored, for example when every `setup` attempt
            // failed.
            if (c != null)
                c.close();
            state.completeClose();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        // The factory is equal to itself and to its own proxy, and to nothing else.
        if (obj == factoryProxy)
            return true;

        return false;
    }

    /**
     * Methods of the factory interface implemented by this class win over same-signature provider
     * methods, and both run under the lock. A missing method is wrapped as
     * `InvocationTargetException`, so it takes the same path as an exception thrown by the invoked
     * method.
     */
    Object invokeFactoryMethod(Method method, Object[] args) throws Throwable {
        
        try {
            synchronized (sync) {
                // Process factory methods first
                Method providerMethod = dpi.getMatchingMethod(method, DriverIface.FACTORY);
                if (providerMethod != null)
                    return providerMethod.invoke(this, args);
                
                // Not there; try provider methods.
                providerMethod = dpi.getMatchingMethod(method, DriverIface.PROVIDER);
                if (providerMethod == null)
                    throw new InvocationTargetException(new NoSuchMethodException(method.getName()));
                return providerMethod.invoke(provider, args);
            }
        } catch (InvocationTargetException e) {
            // A cause that the proxied interface method declares is rethrown as is. Anything else,
            // including `NoSuchMethodException`, becomes a `RuntimeException`, because a proxy
            // that throws an undeclared checked exception surfaces as
            // `UndeclaredThrowableException`.
            Throwable cause = e.getCause();
            for (Class<?> ee : method.getExceptionTypes())
                if (ee.isInstance(cause))
                    throw cause;
            throw new RuntimeException(e);
        }
    }

    /**
     * Channel-level methods such as `close` and `isOpen` are served by the `Channel` before any
     * checks, so they still work on a closed channel. Provider methods must first pass the
     * claim-holder check and then the open check.
     */
    Object invokeChannelMethod(Channel chan, Method method, Object[] args) throws Throwable {
        try {

            synchronized (sync) {
                // Process channel methods first
                Method providerMethod = dpi.getMatchingMethod(method, DriverIface.CHANNEL);
                if (providerMethod != null)
                    return providerMethod.invoke(chan, args);
    
                providerMethod = dpi.getMatchingMethod(method, DriverIface.PROVIDER);
                if (providerMethod == null)
                    throw new InvocationTargetException(new NoSuchMethodException(method.getName()));
                
                // Must be a provider method
                // Check that the channel holds the claims needed for this access.
                if(chan.claimHolder != null) {
                    // The `CHECK` method matching the call is invoked on the claim holder with the
                    // same arguments. Its return value is ignored, so only an exception from it
                    // stops the call, and that exception is handled by the catch below.
                    Method accessMethod = dpi.getMatchingMethod(method, DriverIface.CHECK);
                    if (accessMethod == null)
                        throw new InvocationTargetException(new NoSuchMethodException(method.getName()));
                    accessMethod.invoke(chan.claimHolder, args);
                }
                
                // This check should really be inside of doOpen and doClose
                if (!chan.open.get())
                    throw new InvocationTargetException(new ChannelClosedException());
                
                // The provider gets only the call's arguments, not the identity of the calling
                // channel.
                return providerMethod.invoke(provider, args);
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            for (Class<?> ee : method.getExceptionTypes())
                if (ee.isInstance(cause))
                    throw cause;
            throw new RuntimeException(e);
        }
    }

    /**
     * Client-side handle holding its own claims, open flag, proxy and optional claim holder; the
     * factory lists it only through its weak reference.
     */
    class Channel implements IChannel {
        /**
         * The same reference object is used to add and remove this channel. `WeakReference` does
         * not override `equals`, so `ArrayList.remove` matches it by identity.
         */
        private final WeakReference<Channel> ref = new WeakReference<Channel>(this);
        private final List<Listener> listeners = new ArrayList<>();
        /**
         * Starts true, so the channel counts in conflict checks as soon as `create` registers it.
         */
        private final AtomicBoolean open = new AtomicBoolean(true);
        private final PT proxy;
        private final List<PC> claims;
        private IDriverClaimHolder claimHolder;

        @SuppressWarnings("unchecked")
        private Channel(Class<PT> clazz, List<PC> curClaims) throws ChannelException {
            claims = curClaims;
            
            InvocationHandler handler = new InvocationHandler() {
                @Override
                public Object invoke(Object p, Method method, Object[] args) throws Throwable {
                    return invokeChannelMethod(Channel.this, method, args);
                }
            };

            ClassLoader cl = clazz.getClassLoader();
            // Calls on the proxy go to `invokeChannelMethod` with this `Channel`.
            proxy = clazz.cast(Proxy.newProxyInstance(cl, new Class<?>[] { clazz }, handler));

            IDriverClaimHolder ch = null;
            if (claimHolderCtor != null)
                try {
                    // A construction failure becomes a `ChannelException` that carries only the
                    // message.
                    ch = (IDriverClaimHolder) claimHolderCtor.newInstance((Object) curClaims);
                } catch (Exception e) {
                    throw new ChannelException(e.getMessage());
                }
            
            claimHolder = ch;
        }

        public IChannelFactory<PT, PC> getFactory() {
            return factoryProxy;
        }

        public PT getProxy() {
            return proxy;
        }

        public boolean isOpen() {
            return open.get();
        }

        // Sequence of operation is crucial here. The channel must self-remove itself from the factories list before
        // performing teardown. This is because the factory's teardown may be active for a long time, and we don't
        // allow new channels to be active while the teardown is in progress.

        @Override
        public void close() {
            // `compareAndSet` makes `close` idempotent: only the first call runs `doClose`, and
            // later calls do nothing.
            if (open.compareAndSet(true, false))
                doClose(this);
        }

        public void addListener(Listener l) {
            synchronized (listeners) {
                listeners.add(l);
            }
        }

        public void removeListener(Listener l) {
            synchronized (listeners) {
                listeners.remove(l);
            }
        }

        @SuppressWarnings("unused")
        private void callListeners(Exception e) {
            Listener[] listenerCopy;
            synchronized (listeners) {
                // The listeners are snapshotted under the lock, so callbacks run outside it and
                // may add or remove listeners without disturbing the loop.
                listenerCopy = listeners.toArray(new Listener[listeners.size()]);
            }

            for (Listener l : listenerCopy) {
                try {
                    l.channelClosed(this, e);
                } catch (Throwable e1) {
                    // Ignore exceptions from listeners
                }
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;

            // A channel is equal to itself and to its own proxy.
            if (obj == proxy)
                return true;

            return false;
        }
    }
}
