#!/bin/sh
echo "script $1" > script.out
