package com.dorralio.mynba2k21.firebase;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/** Test host: refuses every http(s) connection, so the Firebase clients reach no server. */
final class NoNetwork {
  private NoNetwork() {}

  static void install() {
    URL.setURLStreamHandlerFactory(p -> !p.startsWith("http") ? null : new URLStreamHandler() {
      @Override
      protected URLConnection openConnection(URL url) throws IOException {
        throw new IOException("no network in tests: " + url);
      }
    });
  }
}
