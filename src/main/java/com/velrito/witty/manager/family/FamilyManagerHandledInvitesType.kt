/*
 * Gson type token for a String-keyed HashMap of InviteModel, keeping generic types at runtime.
 */
package com.velrito.witty.manager.family

import com.google.gson.reflect.TypeToken
import com.velrito.witty.model.family.InviteModel
import java.util.HashMap

class FamilyManagerHandledInvitesType: TypeToken<HashMap<String, InviteModel>>()
