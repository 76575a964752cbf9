package io.brideria.bridge
