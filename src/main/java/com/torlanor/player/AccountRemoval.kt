package com.torlanor.player

/** Résultat local de l’application d’une commande de retrait. */
data class AccountRemoval(
    val applied: Boolean,
    val activeRemoved: Boolean,
)
