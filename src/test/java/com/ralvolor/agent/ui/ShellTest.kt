package com.ralvolor.agent.ui

import com.ralvolor.agent.AppTest
import com.ralvolor.agent.R
import org.junit.Test

class ShellTest : AppTest() {
    @Test
    fun browserSignInReachesTheMenu() {
        shows(text(R.string.login_tagline))
        signIn()
    }
}
