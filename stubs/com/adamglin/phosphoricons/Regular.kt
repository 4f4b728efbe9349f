// Stand-in for the Phosphor icons library: the "Regular" weight group of the names the app uses.
package com.adamglin.phosphoricons

import com.adamglin.PhosphorIcons

object RegularGroup

val PhosphorIcons.Regular: RegularGroup get() = RegularGroup
