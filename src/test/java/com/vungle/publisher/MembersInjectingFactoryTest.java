/*
 * Checks that the factory from MembersInjectingFactory.create builds a new InjectableTarget on
 * every get and hands each one, in call order, to the given members injector, which here is a
 * list's add.
 */
package com.vungle.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import dagger.internal.Factory;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MembersInjectingFactoryTest {
  @Test
  public void getBuildsANewTargetEachCallAndInjectsIt() {
    List<InjectableHost.InjectableTarget> injected = new ArrayList<>();
    Factory<InjectableHost.InjectableTarget> factory = MembersInjectingFactory.create(injected::add);

    InjectableHost.InjectableTarget first = factory.get();
    InjectableHost.InjectableTarget second = factory.get();
    assertNotSame(first, second);
    assertEquals(2, injected.size());
    assertSame(first, injected.get(0));
    assertSame(second, injected.get(1));
  }
}
