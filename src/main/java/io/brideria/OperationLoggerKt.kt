package io.brideria
