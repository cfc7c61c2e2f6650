// Stand-in for Flutter's Android embedding, which no registry serves: only what this app calls.
package io.flutter.embedding.android;

public enum TransparencyMode {
    opaque,
    transparent
}
