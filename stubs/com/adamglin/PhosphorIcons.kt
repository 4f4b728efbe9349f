// Stand-in for the Phosphor icons library (com.adamglin), which no registry here serves: only the
// names the app uses, each a plain placeholder shape (see phosphoricons/regular/Icons.kt).
package com.adamglin

object PhosphorIcons
