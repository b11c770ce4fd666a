# Run by every script engine before any other script.
namespace eval ::systemconsole {}

# A remote client starts with "package require systemconsole <version>".
package ifneeded systemconsole 1.0 {
	::systemconsole::select_package 1.0
	package provide systemconsole 1.0
}
