/*
 * Holds one shared instance of each composable content block used by the music screens, so a
 * caller can pass the same object on every recomposition instead of allocating a new lambda each
 * time. Each field wraps a block object with composableLambdaInstance under its own integer key,
 * then casts the result to the function shape its call site expects. There are 46 instances: 21
 * take a RowScope receiver, 18 take no receiver, 6 take a LazyItemScope, and one takes a
 * LazyItemScope plus an item index. All of them are created together when the object is first used
 * and never change afterwards, so callers need no particular order of access.
 */
package ru.obsaro.veyro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import kotlin.Unit

/** Composable lambdas of the music screens, created once and shared by key. */
public object `ComposableSingletons$MusicScreensKt` {
  /**
   * The first argument is the group key that Compose uses to identify this lambda's content. The
   * false second argument is the tracked flag, and every entry here passes the same value. A
   * RowScope receiver means the block is written to run inside a row, so it can use that scope's
   * modifiers. The trailing Composer and Int are the composer and the change flags that every
   * composable function receives.
   */
  internal val `lambda$_2136217857`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2136217857,
      false, MusicScreensLambda16) as Function3<RowScope, Composer, Int, Unit>

  /**
   * A Function2 of Composer and Int is content with no receiver, meant for a slot that takes plain
   * composable content. Generic arguments are erased at run time, so the cast checks only that the
   * instance implements Function2. The instance returned by composableLambdaInstance implements
   * each function arity that Compose calls through, so this check passes.
   */
  internal val `lambda$1614137306`: Function2<Composer, Int, Unit> = composableLambdaInstance(1614137306,
      false, MusicScreensLambda1614137306) as Function2<Composer, Int, Unit>

  /**
   * Kotlin initializes these properties in declaration order when the object is first accessed, so
   * reading any one field builds all 46 of them. As vals they cannot be reassigned, so every
   * reader gets the same instance for as long as the process runs.
   */
  internal val `lambda$814532433`: Function2<Composer, Int, Unit> = composableLambdaInstance(814532433,
      false, MusicScreensLambda814532433) as Function2<Composer, Int, Unit>

  internal val `lambda$_1898082798`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1898082798,
      false, MusicScreensLambda11) as Function2<Composer, Int, Unit>

  internal val `lambda$1431496492`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1431496492,
      false, MusicScreensLambda1431496492) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1632117532`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1632117532,
      false, MusicScreensLambda1632117532) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1526174836`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1526174836,
      false, MusicScreensLambda1526174836) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_1352399055`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1352399055,
      false, MusicScreensLambda3) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1760809306`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1760809306,
      false, MusicScreensLambda1760809306) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$124451354`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(124451354,
      false, MusicScreensLambda124451354) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_1674519037`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1674519037,
      false, MusicScreensLambda6) as Function3<RowScope, Composer, Int, Unit>

  /**
   * A LazyItemScope receiver marks content meant for a single item of a lazy list, which lets the
   * block size itself against the list's viewport through that scope's modifiers.
   */
  internal val `lambda$_1426465841`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1426465841,
      false, MusicScreensLambda4) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val `lambda$_1775915144`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1775915144,
      false, MusicScreensLambda7) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val `lambda$1278127290`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1278127290,
      false, MusicScreensLambda1278127290) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_762547815`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-762547815,
      false, MusicScreensLambda20) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$691994133`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(691994133,
      false, MusicScreensLambda691994133) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val `lambda$_1348680972`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1348680972,
      false, MusicScreensLambda2) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val `lambda$1833506066`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1833506066,
      false, MusicScreensLambda1833506066) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_664405386`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-664405386,
      false, MusicScreensLambda19) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$458039529`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(458039529,
      false, MusicScreensLambda458039529) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val `lambda$2124130267`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2124130267,
      false, MusicScreensLambda2124130267) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Every key passed in this object differs from the others, so each block gets its own group
   * identity. A new entry should also use a key that no existing entry uses.
   */
  internal val `lambda$_1848586449`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1848586449,
      false, MusicScreensLambda10) as Function2<Composer, Int, Unit>

  internal val `lambda$406917360`: Function2<Composer, Int, Unit> = composableLambdaInstance(406917360,
      false, MusicScreensLambda406917360) as Function2<Composer, Int, Unit>

  internal val `lambda$1694697129`: Function2<Composer, Int, Unit> = composableLambdaInstance(1694697129,
      false, MusicScreensLambda1694697129) as Function2<Composer, Int, Unit>

  internal val `lambda$_321567762`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-321567762,
      false, MusicScreensLambda17) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_2104953522`: Function2<Composer, Int, Unit> = composableLambdaInstance(-2104953522,
      false, MusicScreensLambda14) as Function2<Composer, Int, Unit>

  internal val `lambda$_2115164630`: Function2<Composer, Int, Unit> = composableLambdaInstance(-2115164630,
      false, MusicScreensLambda15) as Function2<Composer, Int, Unit>

  internal val `lambda$_1114610541`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1114610541,
      false, MusicScreensLambda1) as Function2<Composer, Int, Unit>

  /**
   * This is the only Function4 here. Besides the LazyItemScope receiver, it takes an Int before
   * the Composer. That matches the shape of a lazy list's indexed item content, so the block
   * receives the index of the item being drawn, for example 0 for the first row.
   */
  internal val `lambda$_1786155524`: Function4<LazyItemScope, Int, Composer, Int, Unit> = composableLambdaInstance(-1786155524,
      false, MusicScreensLambda8) as Function4<LazyItemScope, Int, Composer, Int, Unit>

  internal val `lambda$297620607`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(297620607,
      false, MusicScreensLambda297620607) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val `lambda$_428442323`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-428442323,
      false, MusicScreensLambda18) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_1667604064`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1667604064,
      false, MusicScreensLambda5) as Function2<Composer, Int, Unit>

  internal val `lambda$_1787367387`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1787367387,
      false, MusicScreensLambda9) as Function2<Composer, Int, Unit>

  internal val `lambda$1791674638`: Function2<Composer, Int, Unit> = composableLambdaInstance(1791674638,
      false, MusicScreensLambda1791674638) as Function2<Composer, Int, Unit>

  internal val `lambda$285381169`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(285381169,
      false, MusicScreensLambda285381169) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_203686166`: Function2<Composer, Int, Unit> = composableLambdaInstance(-203686166,
      false, MusicScreensLambda13) as Function2<Composer, Int, Unit>

  internal val `lambda$506363972`: Function2<Composer, Int, Unit> = composableLambdaInstance(506363972,
      false, MusicScreensLambda506363972) as Function2<Composer, Int, Unit>

  /**
   * The cast must match the receiver and parameters that the slot receiving this field declares. A
   * Function2 such as this one suits only content slots with no receiver and no index.
   */
  internal val `lambda$_950049083`: Function2<Composer, Int, Unit> = composableLambdaInstance(-950049083,
      false, MusicScreensLambda24) as Function2<Composer, Int, Unit>

  internal val `lambda$1888505158`: Function2<Composer, Int, Unit> = composableLambdaInstance(1888505158,
      false, MusicScreensLambda1888505158) as Function2<Composer, Int, Unit>

  internal val `lambda$1927305466`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1927305466,
      false, MusicScreensLambda1927305466) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$834670264`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(834670264,
      false, MusicScreensLambda834670264) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_827256168`: Function2<Composer, Int, Unit> = composableLambdaInstance(-827256168,
      false, MusicScreensLambda22) as Function2<Composer, Int, Unit>

  internal val `lambda$_885573665`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-885573665,
      false, MusicScreensLambda23) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_2007176974`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2007176974,
      false, MusicScreensLambda12) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_818548199`: Function2<Composer, Int, Unit> = composableLambdaInstance(-818548199,
      false, MusicScreensLambda21) as Function2<Composer, Int, Unit>

  /**
   * Being internal, these fields can be read only from within the same module. Adding a block
   * means adding one more field that pairs a fresh key with the block object and the cast its slot
   * requires.
   */
  internal val `lambda$559400727`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(559400727,
      false, MusicScreensLambda559400727) as Function3<RowScope, Composer, Int, Unit>
}
