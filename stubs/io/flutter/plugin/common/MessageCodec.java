// Stand-in for Flutter's Android embedding, which no registry serves: only what this app calls.
package io.flutter.plugin.common;

/** Encoding is left out: messages pass as Java objects. */
public interface MessageCodec<T> {
}
