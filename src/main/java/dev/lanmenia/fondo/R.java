package dev.lanmenia.fondo;

public final class R {
  private R() {}
}
