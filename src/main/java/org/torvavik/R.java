package org.torvavik;

public final class R {
   private R() {}
}
