/*
 * Runs the crypto module on the plain JVM. The module is obtained through the package, as React
 * would obtain it, and is then called with a reflective Promise that records the outcome as one
 * string.
 */
package com.ralbenor.serverconfig;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.lang.reflect.Proxy;

/** React Native's part on the JVM: decrypts each argument. */
public final class DecryptExample {
  public static void main(String[] args) {
    ELYServerConfigCryptoModule module = module();
    for (String value : args) {
      System.out.println(decrypt(module, value));
    }
  }

  static ELYServerConfigCryptoModule module() {
    // This wrapper has no base context, so getApplicationContext returns the wrapper itself
    // instead of delegating to the null base.
    ContextWrapper context = new ContextWrapper(null) {
      @Override
      public Context getApplicationContext() {
        return this;
      }
    };
    return (ELYServerConfigCryptoModule) new ELYServerConfigCryptoPackage()
        .createNativeModules(new ReactApplicationContext(context)).stream()
        .filter(module -> module.getName().equals("ELYServerConfigCrypto")).findFirst().get();
  }

  // The resolved text, or "rejected CODE: MESSAGE"
  static String decrypt(ELYServerConfigCryptoModule module, String value) {
    // The array holds the lambda's result; it stays null if the promise is not settled before
    // decrypt returns.
    String[] outcome = new String[1];
    module.decrypt(value, (Promise) Proxy.newProxyInstance(
        Promise.class.getClassLoader(), new Class<?>[] {Promise.class}, (proxy, method, arguments) -> {
          // Any method other than resolve is read as reject(code, throwable).
          outcome[0] = method.getName().equals("resolve") ? (String) arguments[0]
              : "rejected " + arguments[0] + ": " + ((Throwable) arguments[1]).getMessage();
          return null;
        }));
    return outcome[0];
  }
}
