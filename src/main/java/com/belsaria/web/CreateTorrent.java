/*
 * Adds no behaviour of its own to UTActivity.
 */
package com.belsaria.web;

public class CreateTorrent extends UTActivity {

}
