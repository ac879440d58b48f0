package flipboard.activities;

import hh.b_2;

import uk.a_2;

public final class RecommendedFollowViewModelKeyProvider implements a_2 {
  public static String getKey() {
    return b_2.d(RecommendedFollowViewModelClassName.getClassName());
  }
}
