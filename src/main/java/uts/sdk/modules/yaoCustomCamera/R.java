package uts.sdk.modules.yaoCustomCamera;

public final class R {
  private R() {}
}
