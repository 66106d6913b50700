/*
 * An empty view that only passes its MainPane up to ViewBase.
 */
package com.bramelia.apps.mm;

public class TestsView extends ViewBase { // NO_UCD

   // |
   // | Constructors
   // |

   public TestsView(MainPane mainPane) {
      super(mainPane);
   }
}
