/*
 * Forwards each room event to the plugin, tagged with the id and room fixed at construction.
 */
package com.syvora.game

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import kotlinx.coroutines.flow.FlowCollector

internal class RoomEventCollector(
    private val plugin: OriginVoicePlugin,
    private val id: Int,
    private val room: Room,
) : FlowCollector<RoomEvent> {
    override suspend fun emit(value: RoomEvent) {
        // Each event is handled before the next is collected.
        plugin.onRoomEvent(id, room, value)
    }
}
