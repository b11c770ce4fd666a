# Macros for Nios II assembly programs. The assembler provides movia, movi, movui, movhi and the
# other pseudo-instructions itself, so no macros are needed here.
