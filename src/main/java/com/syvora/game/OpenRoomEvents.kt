/*
 * Suspends while collecting the room's events, handing each to the plugin.
 */
package com.syvora.game

import io.livekit.android.room.Room

internal suspend fun OriginVoicePlugin.openRoomEvents(room: Room, id: Int) {
    room.events.events.collect(RoomEventCollector(this, id, room))
}
