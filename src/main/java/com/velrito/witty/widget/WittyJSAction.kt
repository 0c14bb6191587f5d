/*
 * Base callback class whose four JSAction handlers do nothing until a subclass overrides them.
 */
package com.velrito.witty.widget

open class WittyJSAction {
    open fun onPost(action: JSAction){

    }

    open fun onNavi(action: JSAction){

    }

    open fun onPay(action: JSAction){

    }

    open fun onQuit(action: JSAction){

    }
}
