/*
 * Supplies Dagger with new InjectableTarget objects by constructing each one directly and running
 * the stored members injector on it before returning it.
 */
package com.vungle.publisher;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

/**
 * A factory that creates a new instance and injects its members through the given members injector.
 */
public final class MembersInjectingFactory implements Factory<InjectableHost.InjectableTarget> {
  private final MembersInjector<InjectableHost.InjectableTarget> membersInjector;

  @Override
  public final InjectableHost.InjectableTarget get() {
    // Nothing is cached, so every call yields a distinct, freshly injected instance.
    return MembersInjectors.injectMembers(membersInjector, new InjectableHost.InjectableTarget());
  }

  private MembersInjectingFactory(MembersInjector<InjectableHost.InjectableTarget> membersInjector) {
    // This check runs only when JVM assertions are enabled; otherwise a null injector is stored.
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  /**
   * The only way to obtain this factory, since the constructor is private.
   */
  public static Factory<InjectableHost.InjectableTarget> create(MembersInjector<InjectableHost.InjectableTarget> membersInjector) {
    return new MembersInjectingFactory(membersInjector);
  }
}
