package com.vungle.publisher;

/**
 * Holds the class that MembersInjectingFactory builds and hands to its members injector.
 */
public class InjectableHost {
  /**
   * Has no members, so it is built with no arguments.
   */
  public static class InjectableTarget {
  }
}
