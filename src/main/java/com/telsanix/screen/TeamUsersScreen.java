package com.telsanix.screen;

import net.minecraft.client.gui.screens.Screen;

/** The team's users (teamUsers), which the "solo equipo" filter shows. */
public class TeamUsersScreen extends SpecialUsersScreen {
    public TeamUsersScreen(Screen parent) {
        super(parent, "team");
    }
}
