package com.quavebex.bb.games.actors

import com.badlogic.gdx.physics.box2d.Contact
import com.badlogic.gdx.physics.box2d.ContactImpulse
import com.badlogic.gdx.physics.box2d.ContactListener
import com.badlogic.gdx.physics.box2d.Manifold

class CustomContactListener : ContactListener {
    override fun beginContact(contact: Contact) {
        val fixtureA = contact.fixtureA
        val fixtureB = contact.fixtureB

        // Check collision between a MagnetBody and a BubbleItem
        val dataA = fixtureA.userData
        val dataB = fixtureB.userData
        // Fixtures without userData are ignored.
        if (dataA != null && dataB != null) {
            // Either fixture order can occur, so both pairings are checked; only
            // MagnetBody–BubbleItem contacts are handled.
            if (dataA is MagnetBody && dataB is BubbleItem) {
                // Handle collision between fixtureA And dataB
                dataA.addBubble(dataB)
            } else if (dataB is MagnetBody && dataA is BubbleItem) {
                // Handle collision between fixtureB And dataA
                dataB.addBubble(dataA)
            }
        }
    }

    /**
     * Separation is not handled, so nothing here undoes addBubble.
     */
    override fun endContact(contact: Contact) {
    }

    override fun preSolve(contact: Contact, oldManifold: Manifold) {
        // Not Used.
    }

    override fun postSolve(contact: Contact, impulse: ContactImpulse) {
        // Nothing to process.
    }
}
